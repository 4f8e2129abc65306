// Stand-in for the platform's admin host: registered targets and the running of their commands.
package com.lanbeto.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Base of the management targets. Each command runs on a new instance, which collects the
 * command's table and outcome.
 */
public abstract class Target
{
    private static final Map<String, Class<? extends Target>> TARGETS = new ConcurrentHashMap<String, Class<? extends Target>>();

    private final List<String> columns = new CopyOnWriteArrayList<String>();

    private final List<String[]> rows = new CopyOnWriteArrayList<String[]>();

    private final CountDownLatch ended = new CountDownLatch(1);

    private volatile String failure = null;

    private volatile boolean complete = false;

    /**
     * Registers a target under the name of its ManagementTarget annotation.
     */
    public static void register(final Class<? extends Target> targetClass)
    {
        TARGETS.put(targetClass.getAnnotation(ManagementTarget.class).name(), targetClass);
    }

    public static void unregister(final String name)
    {
        TARGETS.remove(name);
    }

    /**
     * Runs "TARGET COMMAND name=value ..." and waits until the command completes or fails.
     *
     * @return the target the command ran on, holding its table and outcome.
     * @throws TargetError for an unknown target or command, or a missing or bad parameter.
     */
    public static Target execute(final String command)
        throws TargetError, InterruptedException
    {
        final String[] words = command.trim().split("\\s+");
        final String commandName = words.length > 1 ? words[1] : "";
        final Class<? extends Target> targetClass = TARGETS.get(words[0]);
        if (targetClass == null)
        {
            throw new TargetError("Unknown target " + words[0]);
        }
        final Map<String, String> values = new HashMap<String, String>();
        for (int i = 2; i < words.length; i++)
        {
            final int equals = words[i].indexOf('=');
            if (equals < 0)
            {
                throw new TargetError("Parameter " + words[i] + " is not name=value");
            }
            values.put(words[i].substring(0, equals), words[i].substring(equals + 1));
        }
        for (final Method method : targetClass.getMethods())
        {
            if (method.getName().equals(commandName) && method.isAnnotationPresent(Command.class))
            {
                final Object[] arguments = bind(method, values);
                try
                {
                    final Target target = targetClass.getDeclaredConstructor().newInstance();
                    method.invoke(target, arguments);
                    target.ended.await();
                    return target;
                }
                catch (final InvocationTargetException e)
                {
                    if (e.getCause() instanceof TargetError)
                    {
                        throw (TargetError) e.getCause();
                    }
                    throw new TargetError(String.valueOf(e.getCause()));
                }
                catch (final ReflectiveOperationException e)
                {
                    throw new TargetError(e.toString());
                }
            }
        }
        throw new TargetError("Unknown command " + commandName + " of target " + words[0]);
    }

    /**
     * Text stays text and an enum takes the constant of that name; an absent parameter takes its
     * default.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object[] bind(final Method method, final Map<String, String> values)
        throws TargetError
    {
        final java.lang.reflect.Parameter[] parameters = method.getParameters();
        final Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            final Parameter parameter = parameters[i].getAnnotation(Parameter.class);
            String text = values.get(parameter.name());
            if (text == null && parameter.defaultValue().length > 0)
            {
                text = parameter.defaultValue()[0].value();
            }
            if (text == null)
            {
                if (parameter.required())
                {
                    throw new TargetError("Missing required parameter " + parameter.name());
                }
            }
            else if (parameters[i].getType().isEnum())
            {
                try
                {
                    arguments[i] = Enum.valueOf((Class<Enum>) parameters[i].getType(), text);
                }
                catch (final IllegalArgumentException e)
                {
                    throw new TargetError("Bad value '" + text + "' for parameter " + parameter.name());
                }
            }
            else
            {
                arguments[i] = text;
            }
        }
        return arguments;
    }

    protected void setColumns(final List<String> names, final List<ColumnType> types)
    {
        columns.clear();
        columns.addAll(names);
    }

    protected void addRow(final String[] row)
    {
        rows.add(row);
    }

    protected void commandFailed(final String message)
    {
        failure = message;
        ended.countDown();
    }

    protected void commandComplete()
    {
        complete = true;
        ended.countDown();
    }

    public List<String> getColumns()
    {
        return columns;
    }

    public List<String[]> getRows()
    {
        return rows;
    }

    /**
     * The message the command failed with, or null.
     */
    public String getFailure()
    {
        return failure;
    }

    public boolean isComplete()
    {
        return complete;
    }
}
