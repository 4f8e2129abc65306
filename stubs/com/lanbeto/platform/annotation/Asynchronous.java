// Stand-in for the platform runtime: a marker annotation; the stand-in runs such calls in place.
package com.lanbeto.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method whose caller need not wait for it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Asynchronous
{
}
