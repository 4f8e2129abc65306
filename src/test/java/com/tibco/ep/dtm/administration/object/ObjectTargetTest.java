/*
 * Runs the object target's load and export commands end to end through Target.execute, against the
 * Sample class and the example Employee data. Each test registers the target and empties the
 * Sample extent first, then unregisters afterwards. run and fail assert that a command completed
 * or failed, then return its Information rows or its failure text. Constructing a Sample stores
 * it, so sample(...) alone leaves a record for export to find. Loads are checked in three ways:
 * the reported counts, the file written, and the extent read back through samples().
 */
package com.tibco.ep.dtm.administration.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanbeto.platform.ExtentHelper;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.management.Target;
import com.lanbeto.platform.management.TargetError;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The "object" target's commands, run through the admin host as ObjectNotifier registers them.
 */
@Timeout(10)
class ObjectTargetTest
{
    /**
     * Class name passed both in command text and to the extent iterator.
     */
    private static final String SAMPLE = Sample.class.getName();

    /**
     * JUnit makes a new test instance for each test method, so start and stop always act on the
     * same notifier.
     */
    private final ObjectNotifier notifier = new ObjectNotifier();

    @TempDir
    Path dir;

    @BeforeEach
    void start()
    {
        // Deletes every Sample left by earlier tests, under a write lock. Counts such as "1
        // records exported" then see only this test's objects.
        notifier.preConfigurationInitialize();
        ExtentHelper.getExtentIterator(SAMPLE, LockMode.WRITELOCK).forEachRemaining(ManagedObject::delete);
    }

    @AfterEach
    void stop()
    {
        // Runs after every test, including one that has already terminated the notifier itself, so
        // a second terminate must be tolerated.
        notifier.postConfigurationTerminate();
    }

    /**
     * Runs a command that must complete and returns its Information messages.
     */
    static List<String> run(final String command)
        throws Exception
    {
        // A command that throws, rather than reporting a failure, propagates out of here.
        final Target target = Target.execute(command);
        assertNull(target.getFailure(), command);
        assertTrue(target.isComplete(), command);
        final List<String> messages = new ArrayList<String>();
        // Each row has its kind in column 0 and its text in column 1. Only Information rows are
        // kept, in order, so tests can compare the whole list, for example "skipped" before
        // "created".
        for (final String[] row : target.getRows())
        {
            if (row[0].equals("Information"))
            {
                messages.add(row[1]);
            }
        }
        return messages;
    }

    /**
     * Runs a command that must fail and returns its failure message.
     */
    static String fail(final String command)
        throws Exception
    {
        final Target target = Target.execute(command);
        assertFalse(target.isComplete(), command);
        assertNotNull(target.getFailure(), command);
        return target.getFailure();
    }

    private File write(final String name, final String content)
        throws Exception
    {
        // The returned File's string form is the path that the command text embeds.
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    private static String load(final File file, final Format format, final String action)
    {
        // Builds, for example, "object load filename=<dir>/objects.json format=json class=<Sample>
        // action=add".
        return "object load filename=" + file + " format=" + format + " class=" + SAMPLE + " action=" + action;
    }

    private static String export(final File file, final Format format)
    {
        return "object export filename=" + file + " format=" + format + " class=" + SAMPLE;
    }

    /**
     * A sample with every field set but ratio and extra.
     */
    private static Sample sample(final String id)
    {
        // The record is stored as soon as it is constructed, so callers that ignore the return
        // value still leave it in the extent.
        final Sample sample = new Sample();
        sample.id = id;
        sample.code = "c-" + id;
        sample.count = 1;
        sample.flag = true;
        sample.letter = 'x';
        sample.color = Sample.Color.GREEN;
        // One second after the epoch. All three export formats must write it as the millisecond
        // number 1000.
        sample.when = new Date(1000);
        sample.names = new String[] {"n1", "n2"};
        sample.numbers = new int[] {1, 2};
        sample.boxed = new Integer[] {3};
        sample.colors = new Sample.Color[] {Sample.Color.RED};
        // JSON writes these as signed numbers [1,2,-1]. CSV and XML write them as base64: 0x01
        // 0x02 0xFF encodes to AQL/.
        sample.bytes = new byte[] {1, 2, -1};
        return sample;
    }

    private static String describe(final Sample s)
    {
        // Lists the fields in declaration order. deepToString prints array contents rather than
        // identities, so two samples with equal fields give the same string.
        return Arrays.deepToString(new Object[] {s.id, s.code, s.count, s.ratio, s.flag, s.letter, s.color, s.when,
                                                 s.names, s.numbers, s.boxed, s.colors, s.bytes, s.extra});
    }

    /**
     * The samples, read in a transaction so that a load still running is seen committed or rolled
     * back.
     */
    private static List<Sample> samples()
    {
        // Filled inside run and read after execute returns. Tests index it oldest first; for
        // example, get(1) is a record the load created after "a".
        final List<Sample> samples = new ArrayList<Sample>();
        new Transaction("samples")
        {
            @Override
            protected void run()
            {
                ExtentHelper.getExtentIterator(SAMPLE, LockMode.READLOCK).forEachRemaining(o -> samples.add((Sample) o));
            }
        }.execute();
        return samples;
    }

    @Test
    void exampleLoadsAndExportsAsJson()
        throws Exception
    {
        final File exported = dir.resolve("out.json").toFile();
        // A relative path, resolved from the working directory. contains is used because replace
        // also reports a deleted count, which depends on any Employees already stored.
        final List<String> loaded = run("object load filename=example/employees.json format=json class=example.Employee action=replace");
        assertTrue(loaded.contains("3 example.Employee created"), loaded.toString());
        assertEquals(List.of("3 records exported"),
                     run("object export filename=" + exported + " format=json class=example.Employee"));

        // Compared as JSON trees, so field order and whitespace in the exported file do not
        // matter.
        final JsonNode expected = new ObjectMapper().readTree(new File("example/employees.json"));
        assertEquals(expected, new ObjectMapper().readTree(exported));
    }

    @Test
    void exportJsonWritesEachFieldKindAndNullArrayElements()
        throws Exception
    {
        final Sample sample = sample("a");
        // Null elements inside the boxed and enum arrays must come out as JSON nulls.
        sample.boxed = new Integer[] {3, null};
        sample.colors = new Sample.Color[] {Sample.Color.RED, null};
        final File file = dir.resolve("out.json").toFile();
        // start emptied the extent, so the count is just the one sample.
        assertEquals(List.of("1 records exported"), run(export(file, Format.json)));

        // ratio and extra were never set and must still appear, as null. extra is written even
        // though its kind is ignored.
        assertEquals(new ObjectMapper().readTree("[{\"id\":\"a\",\"code\":\"c-a\",\"count\":1,\"ratio\":null,\"flag\":true,"
                                                 + "\"letter\":\"x\",\"color\":\"GREEN\",\"when\":1000,\"names\":[\"n1\",\"n2\"],"
                                                 + "\"numbers\":[1,2],\"boxed\":[3,null],\"colors\":[\"RED\",null],"
                                                 + "\"bytes\":[1,2,-1],\"extra\":null}]"),
                     new ObjectMapper().readTree(file));
    }

    @Test
    void exportCsvWritesEachFieldKind()
        throws Exception
    {
        // Only the side effect matters: the constructor stored the record.
        sample("a");
        final File file = dir.resolve("out.csv").toFile();
        assertEquals(List.of("1 records exported"), run(export(file, Format.csv)));

        // The header lists fields in order, with no column for extra. The null ratio is an empty
        // cell, array elements are joined by ';', and bytes are base64.
        assertEquals(List.of("id,code,count,ratio,flag,letter,color,when,names,numbers,boxed,colors,bytes",
                             "a,c-a,1,,true,x,GREEN,1000,n1;n2,1;2,3,RED,AQL/"),
                     Files.readAllLines(file.toPath()));
    }

    @Test
    void exportXmlWritesEachFieldKind()
        throws Exception
    {
        sample("a");
        final File file = dir.resolve("out.xml").toFile();
        assertEquals(List.of("1 records exported"), run(export(file, Format.xml)));

        // Null fields (ratio, extra) are omitted. Each array becomes an element with one
        // same-named child per item, and bytes are base64 text.
        assertEquals("<?xml version='1.0' encoding='UTF-8'?><root><" + SAMPLE + "><id>a</id><code>c-a</code><count>1</count>"
                     + "<flag>true</flag><letter>x</letter><color>GREEN</color><when>1000</when>"
                     + "<names><names>n1</names><names>n2</names></names><numbers><numbers>1</numbers><numbers>2</numbers></numbers>"
                     + "<boxed><boxed>3</boxed></boxed><colors><colors>RED</colors></colors><bytes>AQL/</bytes></" + SAMPLE + "></root>",
                     Files.readString(file.toPath()));
    }

    @ParameterizedTest
    @EnumSource(Format.class)
    void loadAddsEachRecordOnceByItsIdentityKey(final Format format)
        throws Exception
    {
        // describe is taken before the export, so it records every field value of the original
        // record.
        final String expected = describe(sample("a"));
        final File file = dir.resolve("objects." + format).toFile();
        run(export(file, format));
        // Empties the extent again after the export, so the first load starts from nothing.
        start();

        // The first add creates the record with every field as exported. The second add finds it
        // by the id identity key, skips it, and leaves one record.
        assertEquals(List.of("0 " + SAMPLE + " skipped", "1 " + SAMPLE + " created"), run(load(file, format, "add")));
        assertEquals(expected, describe(samples().get(0)));
        assertEquals(List.of("1 " + SAMPLE + " skipped", "0 " + SAMPLE + " created"), run(load(file, format, "add")));
        assertEquals(1, samples().size());
    }

    @Test
    void loadUpdateOverwritesMatchesButNotImmutableKeysAndCreatesTheRest()
        throws Exception
    {
        final Sample a = sample("a");
        // "a" matches the stored record by id, so it is updated. "b" matches nothing, so it is
        // created.
        final File file = write("update.json", "[{\"id\":\"a\",\"code\":\"other\",\"count\":5},{\"id\":\"b\",\"count\":7}]");

        assertEquals(List.of("1 " + SAMPLE + " updated", "1 " + SAMPLE + " created"), run(load(file, Format.json, "update")));
        // a is the very object the load updated, so its fields are read directly. count becomes 5,
        // but code keeps "c-a" because code belongs to the immutable ByCode key.
        assertEquals(5, a.count);
        assertEquals("c-a", a.code);
        assertEquals(2, samples().size());
        // Created after a, so b is second in the extent.
        assertEquals(7, samples().get(1).count);
    }

    @Test
    void loadReplaceReplacesTheExtent()
        throws Exception
    {
        sample("a");
        sample("b");
        final File file = write("replace.json", "[{\"id\":\"c\",\"count\":3}]");

        // Replace deletes the whole existing extent, then creates the file's records.
        assertEquals(List.of("2 " + SAMPLE + " deleted", "1 " + SAMPLE + " created"), run(load(file, Format.json, "replace")));
        assertEquals(1, samples().size());
        assertEquals("c", samples().get(0).id);

        // A top-level JSON object, not an array, is loaded as a single record.
        final File single = write("single.json", "{\"id\":\"d\",\"count\":4}");
        assertEquals(List.of("1 " + SAMPLE + " deleted", "1 " + SAMPLE + " created"), run(load(single, Format.json, "replace")));
        assertEquals("d", samples().get(0).id);
    }

    @Test
    void loadReplaceOfABrokenFileRestoresTheOriginals()
        throws Exception
    {
        final List<Sample> originals = List.of(sample("a"), sample("b"));
        // Record c parses, then d fails on the non-numeric count "abc".
        final File file = write("broken.json", "[{\"id\":\"c\",\"count\":3},{\"id\":\"d\",\"count\":\"abc\"}]");

        // The failure text must name the bad value. The extent must then equal the original list,
        // so c was undone and a and b were put back.
        assertTrue(fail(load(file, Format.json, "replace")).contains("abc"));
        assertEquals(originals, samples());
    }

    @Test
    void commandsFailOnABadClassAnExistingExportFileOrAMissingLoadFile()
        throws Exception
    {
        final File existing = write("existing.json", "[]");
        final File missing = dir.resolve("missing.json").toFile();

        // The expected texts are matched exactly, so they must change together with the target's
        // messages.
        assertEquals("Class 'java.lang.String is not a managed class",
                     fail("object export filename=" + missing + " format=json class=java.lang.String"));
        assertEquals("File name '" + existing + "' already exists and can not be used", fail(export(existing, Format.json)));
        assertEquals("File name '" + missing + " does not exist", fail(load(missing, Format.json, "add")));
    }

    @Test
    void notifierRegistersTheTargetUntilItTerminates()
        throws Exception
    {
        // While the target is registered, exporting the empty extent succeeds with 0.
        assertEquals(List.of("0 records exported"), run(export(dir.resolve("empty.json").toFile(), Format.json)));
        notifier.postConfigurationTerminate();
        // After terminate, the command is no longer known, and Target.execute throws TargetError
        // instead of returning a failure.
        assertThrows(TargetError.class, () -> Target.execute(export(dir.resolve("gone.json").toFile(), Format.json)));
    }

    @Test
    void extentHelperWalksManagedClassesOnly()
    {
        final Sample a = sample("a");
        final Iterator<Object> extent = ExtentHelper.getExtentIterator(SAMPLE, LockMode.READLOCK);
        // Only the one stored sample is walked.
        assertEquals(a, extent.next());
        assertFalse(extent.hasNext());

        // Rejected by name: ManagedObject itself, and a name that loads no class. Both raise
        // ManagedClassError with the exact texts shown.
        assertEquals("extent class cannot be com.lanbeto.platform.ManagedObject.",
                     assertThrows(ManagedClassError.class,
                                  () -> ExtentHelper.getExtentIterator(ManagedObject.class.getName(), LockMode.READLOCK)).getMessage());
        assertEquals("extent class cannot be unknown classno.Such.",
                     assertThrows(ManagedClassError.class,
                                  () -> ExtentHelper.getExtentIterator("no.Such", LockMode.READLOCK)).getMessage());
    }

    @Test
    void failedLoadReportsNoCountsAndDoesNotComplete()
        throws Exception
    {
        // Runs an importer straight on a fresh ObjectTarget, bypassing the command, to check the
        // target's own state after a failed add.
        final ObjectTarget target = new ObjectTarget();
        final File file = write("bad.json", "[{\"id\":\"a\",\"count\":1},{\"id\":\"b\",\"count\":\"abc\"}]");
        ObjectImporter.getImporter(SAMPLE, file, ImportAction.add, Format.json, target).run();

        assertNotNull(target.getFailure());
        assertFalse(target.isComplete());
        // Record "a" parsed before "b" failed, yet no "created" row may be reported.
        assertTrue(target.getRows().stream().noneMatch(row -> row[1].endsWith("created")));
    }

    @Test
    void ignoredFieldValuesAreSkippedWhole()
        throws Exception
    {
        // extra is typed Object, an ignored kind, so its value is skipped whole, whether it is an
        // object or an array. The count inside it (999, 777) must not replace the record's count,
        // and fields after it, such as ratio or b's count, must still load.
        final File json = write("ignored.json", "[{\"id\":\"a\",\"count\":1,\"extra\":{\"x\":5,\"count\":999},\"ratio\":1.5},"
                                                + "{\"id\":\"b\",\"extra\":[{\"count\":777}],\"count\":2},{\"id\":\"c\",\"count\":3}]");
        assertEquals(List.of("0 " + SAMPLE + " skipped", "3 " + SAMPLE + " created"), run(load(json, Format.json, "add")));

        // The record elements here are named "s" rather than after the class, and they must still
        // load. The count nested in extra (999) must again be skipped.
        final File xml = write("ignored.xml", "<root><s><id>d</id><extra><count>999</count></extra><count>4</count></s>"
                                              + "<s><id>e</id><count>5</count></s></root>");
        assertEquals(List.of("0 " + SAMPLE + " skipped", "2 " + SAMPLE + " created"), run(load(xml, Format.xml, "add")));

        final List<String> loaded = new ArrayList<String>();
        for (final Sample sample : samples())
        {
            loaded.add(sample.id + "=" + sample.count + "/" + sample.ratio);
        }
        // ratio is set only where the file gave it: 1.5 for a, and null for every other record.
        assertEquals(List.of("a=1/1.5", "b=2/null", "c=3/null", "d=4/null", "e=5/null"), loaded);
    }
}
