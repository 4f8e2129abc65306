/*
 * Exposes export and load commands for a managed class. Each command checks the class name and
 * file path on the calling thread, then starts a worker thread and returns without waiting. The
 * worker reports back through the package-private @Asynchronous methods, which ObjectPorter calls
 * from inside a Transaction. Every message becomes a two-string row holding the message type and
 * the text. The command ends only when markAsDone or markAsFailure calls commandComplete or
 * commandFailed. If a check fails, commandFailed is called at once and no thread is started.
 */
package com.tibco.ep.dtm.administration.object;

import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.management.Command;
import com.lanbeto.platform.management.Default;
import com.lanbeto.platform.management.ManagedEntity;
import com.lanbeto.platform.management.ManagementTarget;
import com.lanbeto.platform.management.Parameter;
import com.lanbeto.platform.management.Target;
import com.lanbeto.platform.management.TargetError;
import com.lanbeto.platform.typedescriptor.TypeDescriptor;
import com.tibco.ep.dtm.management.ColumnType;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object Fabric command target.
 */
@ManagementTarget(name = ObjectTarget.TARGET_NAME,
                  description = "Load and export objects in csv, xml, or json file formats",
                  managedEntities = ManagedEntity.NOT_AVAILABLE
)
public class ObjectTarget extends Target
{
    /**
     * Each constant's name() is used as the text of the first column, so renaming a constant
     * changes the "Message Type" values users see.
     */
    private enum MessageType
    {
        Error,
        Warning,
        Information
    }

    private final static Logger LOG = LoggerFactory.getLogger(ObjectTarget.class);

    public final static String TARGET_NAME = "object";
    public final static String EXPORT_COMMAND = "export";
    public final static String LOAD_COMMAND = "load";

    /**
     * ROW_HEADERS and ROW_TYPES are matched by index, and addMessage must build each row with the
     * type first and the message second.
     */
    private static final String[] ROW_HEADERS = {"Message Type", "Message"};
    private static final ColumnType[] ROW_TYPES = {
            ColumnType.STRING,
            ColumnType.STRING
    };


    /**
     * Performs a copy of the objects data to the specified file.
     *
     * @param filename - not null
     * @param format   - not null
     * @param objClazz - not null
     * @throws TargetError
     */
    @Command()
    public void export(@Parameter(name = "filename", description = "Export file name", required = true) final String filename,
                       @Parameter(name = "format", description = "xml, csv, or json", required = true) final Format format,
                       @Parameter(name = "class", description = "Class name of object to export", required = true) final String objClazz)
            throws TargetError
    {
        LOG.info("Export filename:{} format:{} classname:{}", filename, format, objClazz);

        final File exportTo;

        // The columns are set before any early return, so every row added later, by this thread or
        // by the worker, fits the two-column layout.
        setColumns(Arrays.asList(ROW_HEADERS), Arrays.asList(ROW_TYPES));

        // ensure objType exists
        if (TypeDescriptor.getType(objClazz) == null)
        {
            commandFailed(String.format("Class '%1$s is not a managed class", objClazz));
            // Returning before checkFilePath means an unknown class never leaves an empty export
            // file behind.
            return;
        }
        // ensure the file name is valid and the file can be created
        if ((exportTo = checkFilePath(filename, true)) == null)
        {
            // checkFilePath has already called commandFailed with the reason, so a null result
            // only needs to end this method.
            return;
        }
        // Each exporter is constructed on this thread, so an IOException from its constructor, or
        // an XMLStreamException for xml, is reported here. Only run() executes on the new thread.
        switch (format)
        {
            case json:
                try
                {
                    final JSONExporter newExporter = new JSONExporter(objClazz, exportTo, this);
                    // The thread is not kept or joined, so the command stays open until the
                    // exporter calls markAsDone or markAsFailure.
                    new Thread(newExporter).start();
                }
                catch (final IOException e)
                {
                    commandFailed(e.getMessage());
                }
                break;
            case csv:
                try
                {
                    final CSVExporter newExporter = new CSVExporter(objClazz, exportTo, this);
                    new Thread(newExporter).start();
                }
                catch (final IOException e)
                {
                    commandFailed(e.getMessage());
                }
                break;
            case xml:
                try
                {
                    final XMLExporter newExporter = new XMLExporter(objClazz, exportTo, this);
                    new Thread(newExporter).start();
                }
                catch (IOException | XMLStreamException e)
                {
                    commandFailed(e.getMessage());
                }
                break;
            default:
                commandComplete(); // this should never, ever happen.
        }
    }

    /**
     * Works like export, except the file must already exist, be readable and not be locked.
     * ObjectImporter.getImporter receives both the format and the action.
     */
    @Command()
    public void load(@Parameter(name = "filename", description = "Load file name", required = true) final String filename,
                     @Parameter(name = "format", description = "xml, csv, or json.\nxml - Expects a root element to wrap the entire collection of objects to load.\ncsv - Expects a header row with field names and array fields to be wrapped in a String with a semicolon delimiter.\njson - Expects an array to wrap all the objects to load", required = true) final Format format,
                     @Parameter(name = "class", description = "Class name of object being loaded", required = true) final String objClazz,
                     @Parameter(name = "action", description = "add, update, replace\nadd - Adds new objects, loaded objects that match unique key fields of existing objects are discarded. Errors from duplicates, existing, or unloadable objects are reported as errors and the load continues without them.\nupdate - New objects are added. Loaded objects that match unique key fields of existing objects are updated to imported values. Unloadable objects are reported as errors and load continues without them.\nreplace - Discards all existing objects and loads all the objects from the file. Any error aborts the entire load and restores the original objects.", defaultValue = @Default("add")) final ImportAction action)
            throws TargetError
    {
        LOG.info("load filename:{} format:{} classname:{} action:{}", filename, format, objClazz, action);

        final File importFromFile;

        setColumns(Arrays.asList(ROW_HEADERS), Arrays.asList(ROW_TYPES));

        // ensure objType exists
        if (TypeDescriptor.getType(objClazz) == null)
        {
            commandFailed(String.format("Class '%1$s is not a managed class", objClazz));
            return;
        }
        // ensure filename exists
        if ((importFromFile = checkFilePath(filename, false)) == null)
        {
            return;
        }

        try
        {
            // Only an IOException from getImporter is reported here. Once started, the importer
            // reports its progress and outcome through the asynchronous methods below.
            new Thread(ObjectImporter.getImporter(objClazz, importFromFile, action, format, this)).start();
        }
        catch (IOException ioe)
        {
            commandFailed(ioe.getMessage());
            return;
        }
    }

    /**
     * ObjectPorter suppresses repeated messages before calling these methods, so each distinct
     * text reaches this target once per porter.
     */
    @Asynchronous
    void addError(final String mesg)
    {
        addMessage(MessageType.Error, mesg);
    }

    @Asynchronous
    void addWarning(final String mesg)
    {
        addMessage(MessageType.Warning, mesg);
    }

    @Asynchronous
    void addInformation(final String mesg)
    {
        addMessage(MessageType.Information, mesg);
    }

    /**
     * The reason is added as an Error row before commandFailed ends the command.
     */
    @Asynchronous
    void markAsFailure(final String mesg)
    {
        addMessage(MessageType.Error, mesg);
        commandFailed(mesg);
    }

    @Asynchronous
    void markAsDone()
    {
        commandComplete();
    }

    /**
     * Builds one row per message. For example, a Warning with the text "x" becomes the row
     * {"Warning", "x"}.
     */
    private void addMessage(final MessageType type, String mesg)
    {
        addRow(new String[] {type.name(), mesg});
    }

    /**
     * Returns the usable File, or null after calling commandFailed. When createFile is true
     * (export), the file must not exist and is created empty here. When it is false (load), the
     * file must exist, be readable and not be locked.
     */
    private File checkFilePath(final String filename, final boolean createFile)
    {
        try
        {
            // The Path result is discarded. This call only checks the name's syntax, throwing
            // InvalidPathException for names such as one containing a NUL character.
            Paths.get(filename);
        }
        catch (InvalidPathException ipe)
        {
            commandFailed(String.format("File name '%1$s' is not a valid path:%2$s ",
                                        filename, ipe.getMessage()));
            return null;
        }
        final File checkFile = new File(filename);
        if (createFile)
        {
            // Refusing an existing file prevents an export from overwriting data that is already
            // there.
            if (checkFile.exists())
            {
                commandFailed(String.format("File name '%1$s' already exists and can not be used", filename));
                return null;
            }
            else
            {
                try
                {
                    // The file is created on the command thread, so the exporter receives an
                    // existing empty file. A second export with the same name then fails the
                    // exists check above.
                    checkFile.createNewFile();
                }
                catch (IOException ioe)
                {
                    commandFailed(String.format("File name '%1$s' creation failed : %2$s", filename, ioe.getMessage()));
                    return null;
                }
            }
        }
        else
        {
            // A missing input file fails the load before any importer is built.
            if (!checkFile.exists())
            {
                commandFailed(String.format("File name '%1$s does not exist", filename));
                return null;
            }
            else
            {
                // renaming a file onto itself fails while another process holds it locked
                if (!checkFile.canRead() || !checkFile.renameTo(checkFile))
                {
                    commandFailed(String.format("File name '%1$s is not readable or is currently locked", filename));
                    return null;
                }
            }
        }
        // At this point checkFile exists. For an export it was just created empty.
        return checkFile;
    }
}
