/*
 * Writes the objects from the inherited iterator to a UTF-8 CSV file, one row per object, with one
 * column for each field whose type is neither IGNORED nor IGNORED_ARRAY. The constructor builds
 * the column schema from metaFields and opens the generator, so the header and every row share one
 * column set. exportRecords reads each object inside its own transaction and turns its slots into
 * a name-to-value map for the generator. It stops at the end of the iterator or once hasFailed is
 * set, then closes the generator.
 */
package com.tibco.ep.dtm.administration.object;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvFactory;
import com.fasterxml.jackson.dataformat.csv.CsvGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Export of objects of type data in CSV format
 */
class CSVExporter extends ObjectExporter
{
    /**
     * Field visibility ANY lets the mapper see fields directly. The generator comes from this
     * mapper's factory, so writeObject on the generator can serialize the row maps through it.
     */
    private final CsvMapper mapper;
    /**
     * Owns the output file. AUTO_CLOSE_TARGET makes close() at the end of exportRecords close the
     * file as well.
     */
    private final CsvGenerator csvGenerator;

    CSVExporter ( String classname, File outputfile, ObjectTarget commandTarget )
        throws IOException
    {
        super ( classname, commandTarget );
        mapper = new CsvMapper ();
        mapper.setVisibility ( PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY );

        // buildSchema reads metaFields, which must already be filled once super(...) has returned.
        final CsvSchema csvSchema = buildSchema ();

        final CsvFactory csvFactory = mapper.getFactory ();
        csvGenerator = csvFactory.createGenerator ( outputfile, JsonEncoding.UTF8 );
        csvGenerator.enable ( JsonGenerator.Feature.AUTO_CLOSE_TARGET );
        // The schema is set before any write, so the first row written is preceded by a header row
        // built from the column names.
        csvGenerator.setSchema ( csvSchema );
    }

    /**
     * Header is on, and columns follow metaFields order, skipping the two IGNORED kinds. For
     * example, fields a (INTEGER), b (IGNORED) and c (STRING) give the header a,c.
     */
    private final CsvSchema buildSchema ()
    {
        final CsvSchema.Builder builder = new CsvSchema.Builder ();
        builder.setUseHeader ( true );

        for  ( final ManagedFieldMeta fieldMeta : metaFields )
        {
            switch ( fieldMeta.getFieldType () )
            {
                // Spit out only things CSV can write at this time
                case IGNORED:
                case IGNORED_ARRAY:
                    break;

                default:
                    builder.addColumn ( fieldMeta.getName () );
                    break;
            }
        }

        return builder.build ();
    }

    @Override
    public void exportRecords ()
    {
        // Each object is fetched by iterator.next() inside run, so it is read within its own
        // transaction. An IOException is passed to markAsFailure instead of escaping run, and the
        // loop condition reads hasFailed before each further object. Thread.interrupted() also
        // clears the interrupt flag, so one interrupt is reported once.
        while ( iterator.hasNext () && ! hasFailed )
        {
            new Transaction ( "CVSExporter.exportRecords" )
            {
                protected void run () throws Rollback
                {
                    try
                    {
                        writeObject ( iterator.next () );
                    }
                    catch ( IOException ioe )
                    {
                        markAsFailure ( ioe.getMessage () );
                    }
                }

            }.execute ();

            // Check if the thread was interrupted.

            if ( Thread.interrupted () )
                markAsFailure ( "Export Thread was interrupted" );
        }

        try
        {
            // Flushes buffered rows and, through AUTO_CLOSE_TARGET, closes the file. It runs after
            // the loop whether or not a failure was marked.
            csvGenerator.close ();
        }
        catch ( final IOException ioe )
        {
            markAsFailure ( ioe.getMessage () );
        }
    }

    private void writeObject ( final Object object )
        throws IOException
    {
        // Slots are read through this raw reference, using each field's slot index from its meta.
        final byte[] objectRef = ManagedObject.getObjectReference ( object );

        final Map<String, Object> valueMap = new HashMap<> ();

        for ( final ManagedFieldMeta fieldMeta : metaFields )
        {
            // Uses the same skip rule as buildSchema, so the map holds only keys that are schema
            // columns.
            if ( ManagedFieldType.IGNORED.equals ( fieldMeta.getFieldType () ) ||
                ManagedFieldType.IGNORED_ARRAY.equals ( fieldMeta.getFieldType () ) )
                continue;

            final int slotIndex = fieldMeta.getSlotIndex ();

            // A null slot becomes a null map value, which the CSV generator writes as an empty
            // cell by default.
            if ( NativeRuntime.isNull ( objectRef, slotIndex ) )
            {
                valueMap.put ( fieldMeta.getName (), null );
                continue;
            }

            switch ( fieldMeta.getFieldType () )
            {
                // spit out only things CSV can write at this time

                case IGNORED:
                case IGNORED_ARRAY:
                    break;

                case BOOLEAN:
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getBooleanRef ( objectRef, slotIndex ) );
                    break;

                case BYTE:
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getByteRef ( objectRef, slotIndex ) );
                    break;

                case CHARACTER:
                    // Characters are stored as one-character strings rather than boxed Character
                    // values.
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getCharacterRef ( objectRef, slotIndex ).toString () );
                    break;

                case DOUBLE:
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getDoubleRef ( objectRef, slotIndex ) );
                    break;

                case FLOAT:
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getFloatRef ( objectRef, slotIndex ) );
                    break;

                case INTEGER:
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getIntegerRef ( objectRef, slotIndex ) );
                    break;

                case LONG:
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getLongRef ( objectRef, slotIndex ) );
                    break;

                case SHORT:
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getShortRef ( objectRef, slotIndex ) );
                    break;

                // Every other type, STRING among them, passes the stored reference object to the
                // generator as it is.
                default:
                    valueMap.put ( fieldMeta.getName (),
                        NativeRuntime.getReference ( objectRef, slotIndex ) );
                    break;
            }
        }

        // Writes the map as one row. Cells are matched to schema columns by key, so HashMap
        // iteration order does not matter.
        csvGenerator.writeObject ( valueMap );
    }
}
