// Stand-in for the platform's admin host: binds a command's parameter by its name.
package com.lanbeto.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.PARAMETER)
public @interface Parameter
{
    String name();

    String description();

    boolean required() default false;

    /**
     * The value of an absent parameter; with none given, an absent parameter is null.
     */
    Default[] defaultValue() default {};
}
