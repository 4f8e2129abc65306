// Stand-in for the platform's admin host: starts the named notifiers and runs commands from
// standard input.
package com.lanbeto.platform.management;

import com.lanbeto.platform.component.Notifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: Admin NOTIFIER_CLASS ... &lt; commands, one "TARGET COMMAND name=value ..." a line.
 */
public final class Admin
{
    private Admin()
    {
    }

    public static void main(final String[] args)
        throws Exception
    {
        final List<Notifier> notifiers = new ArrayList<Notifier>();
        for (final String className : args)
        {
            final Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            final Notifier notifier = (Notifier) constructor.newInstance();
            notifier.preConfigurationInitialize();
            notifiers.add(notifier);
        }

        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine())
        {
            if (line.isBlank())
            {
                continue;
            }
            System.out.println("> " + line);
            try
            {
                final Target target = Target.execute(line);
                print(target.getColumns().toArray(new String[0]));
                for (final String[] row : target.getRows())
                {
                    print(row);
                }
                System.out.println(target.getFailure() == null ? "Command complete" : "Command failed: " + target.getFailure());
            }
            catch (final TargetError e)
            {
                System.out.println("Error: " + e.getMessage());
            }
            System.out.println();
        }

        for (final Notifier notifier : notifiers)
        {
            notifier.postConfigurationTerminate();
        }
    }

    /**
     * Prints a row of the table, each cell but the last padded to a column.
     */
    private static void print(final String[] cells)
    {
        final StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++)
        {
            line.append(i < cells.length - 1 ? String.format("%-14s", cells[i]) : cells[i]);
        }
        System.out.println(line);
    }
}
