// Stand-in for the platform runtime: a marker annotation.
package com.lanbeto.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose instances are copied by value into managed objects.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ByValue
{
}
