// Stand-in for the platform's admin host: the text an absent parameter takes.
package com.lanbeto.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target({})
public @interface Default
{
    String value();
}
