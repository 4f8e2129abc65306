// Stand-in for the platform's admin host: names a class of commands.
package com.lanbeto.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A target's commands are run as "name command parameter=value ...".
 */
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE)
public @interface ManagementTarget
{
    String name();

    String description();

    ManagedEntity[] managedEntities();
}
