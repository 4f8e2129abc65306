package com.tibco.ep.dtm.administration.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanbeto.platform.management.Target;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "object" target's commands, run through the admin host as ObjectNotifier registers them.
 */
@Timeout(20)
class ObjectTargetTest
{
    private final ObjectNotifier notifier = new ObjectNotifier();

    @TempDir
    Path dir;

    @BeforeEach
    void start()
    {
        notifier.preConfigurationInitialize();
    }

    @AfterEach
    void stop()
    {
        notifier.postConfigurationTerminate();
    }

    /**
     * Runs a command and returns its Message column.
     */
    static List<String> run(final String command)
        throws Exception
    {
        final Target target = Target.execute(command);
        assertNull(target.getFailure(), command);
        assertTrue(target.isComplete(), command);
        final List<String> messages = new ArrayList<String>();
        for (final String[] row : target.getRows())
        {
            messages.add(row[1]);
        }
        return messages;
    }

    @Test
    void exampleLoadsAndExportsAsJson()
        throws Exception
    {
        final File exported = dir.resolve("out.json").toFile();
        final List<String> loaded = run("object load filename=example/employees.json format=json class=example.Employee action=replace");
        assertTrue(loaded.contains("3 example.Employee created"), loaded.toString());
        assertEquals(List.of("3 records exported"),
                     run("object export filename=" + exported + " format=json class=example.Employee"));

        final JsonNode expected = new ObjectMapper().readTree(new File("example/employees.json"));
        assertEquals(expected, new ObjectMapper().readTree(exported));
    }
}
