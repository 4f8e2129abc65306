/*
 * Holds one employee record with a field of each kind: scalars, an enum, a date and arrays. It is
 * used by the example load and export, and records are matched on name through the unique,
 * immutable ByName key.
 */
package example;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;

import java.util.Date;

/**
 * An example managed class, identified by its unique, immutable name.
 */
@Key(name = "ByName", fields = {"name"}, unique = true, mutable = false)
public class Employee extends ManagedObject
{
    public enum Level
    {
        JUNIOR,
        SENIOR,
        LEAD
    }

    private String name;

    private int age;

    private double salary;

    private boolean active;

    private Level level;

    private Date hired;

    private String[] skills;

    private int[] scores;

    private Employee()
    {
    }
}
