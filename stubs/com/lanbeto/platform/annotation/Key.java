// Stand-in for the platform runtime: declares the keys of a managed class.
package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A key of a managed class, over the named fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Key.List.class)
public @interface Key
{
    String name();

    String[] fields();

    boolean unique() default true;

    boolean mutable() default false;

    /**
     * Holds a class's keys when it declares more than one.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface List
    {
        Key[] value();
    }
}
