/*
 * Reads a CSV file whose first line names the columns. For each later line it fills the inherited
 * values map with the columns that match fields of the managed type, then calls
 * performImportAction for that row. Cell text is converted to each field's class through the
 * parser's codec. Unknown columns are skipped, and columns of IGNORED types are stored as null
 * with a warning. The parser is closed when loading ends, whether normally or by an exception.
 */
package com.tibco.ep.dtm.administration.object;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.csv.CsvFactory;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The importer class for type data in CSV format
 */
public class CsvImporter
    extends ObjectImporter
{
    private final static Logger LOG = LoggerFactory.getLogger ( CsvImporter.class );

    protected final CsvParser csvParser;

    public CsvImporter ( final String classname,
                       final ImportAction action,
                       final File inputfile,
                       final ObjectTarget commandTarget
    )
        throws IOException
    {
        super ( classname, action, commandTarget );

        // The parser comes from this mapper's factory, which gives readValueAs a codec for
        // converting cell text into field classes.
        final CsvMapper mapper = new CsvMapper ();
        final CsvFactory csvFactory = mapper.getFactory ();
        csvParser = csvFactory.createParser ( inputfile );
        csvParser.enable ( JsonParser.Feature.AUTO_CLOSE_SOURCE );
        // An empty schema with header takes the column names from the first line. Each later line
        // then arrives as START_OBJECT, then FIELD_NAME and value pairs, then END_OBJECT.
        csvParser.setSchema ( CsvSchema.emptySchema ().withHeader() );
    }

    @Override
    protected void loadObjects ()
        throws IOException
    {
        JsonToken currentToken = null;
        String fieldName;
        ManagedFieldMeta fieldMeta;

        try
        {
            // Each outer step consumes one row's START_OBJECT. A file with only a header line
            // yields no rows and no import actions.
            while ( ( currentToken = csvParser.nextToken () ) != null )
            {
                // values is reused across rows, so it is cleared to keep one row's fields out of
                // the next.
                values.clear ();
                LOG.trace ( "Start Object current token {}", currentToken );

                while ( ( currentToken = csvParser.nextToken () ) != JsonToken.END_OBJECT )
                {
                    if ( currentToken == JsonToken.FIELD_NAME )
                    {
                        fieldName = csvParser.getCurrentName ();
                        LOG.trace ( "Current Field {} current token {}", fieldName, currentToken );

                        fieldMeta = managedMeta.getField ( fieldName );

                        if ( fieldMeta == null )
                        {
                            // Field name isn't in the class descriptor, so skip it.

                            LOG.trace ( "Skipping non-existant field {} current token {}", fieldName, currentToken );

                            // On a FIELD_NAME token skipChildren has nothing to skip. The cell's
                            // value token is read by the next inner step and ignored, because it
                            // is not a FIELD_NAME.
                            csvParser.skipChildren ();
                            continue;
                        }

                        final ManagedFieldType fieldType = fieldMeta.getFieldType ();

                        switch ( fieldType )
                        {
                            // null out field types that cannot be imported

                            case IGNORED_ARRAY:
                            case IGNORED:
                                addWarning ( String.format ( "Import skipping field type \"%1$s\" " +
                                    "field name \"%2$s\"", fieldType, fieldName ) );
                                csvParser.skipChildren ();
                                // A null entry is still recorded under the field name, so the
                                // row's values include this field.
                                values.put ( fieldName, null );
                                break;

                            default:
                                // Moves from the FIELD_NAME onto the cell's value token before
                                // reading it.
                                currentToken = csvParser.nextToken ();

                                // For example, an enum column with an empty cell stores null. A
                                // non-empty enum cell is converted by constant name through
                                // readValueAs.
                                if ( fieldMeta.getFieldClass().isEnum() && csvParser.getTextLength() == 0 )
                                {
                                    // Null is encoded as a zero length string
                                    values.put ( fieldName, null );
                                }
                                else
                                {
                                    LOG.trace ( "Current Field {} current token {}", fieldName, currentToken );
                                    values.put ( fieldName, csvParser.readValueAs ( fieldMeta.getFieldClass () ) );
                                }
                                break;
                        }
                    }
                }

                LOG.trace ( "End Object" );
                // Runs once per row, after its END_OBJECT, with the values collected for that row.
                performImportAction ();
            }

            LOG.trace ( "End Load" );
        }
        finally
        {
            // With AUTO_CLOSE_SOURCE enabled, this also closes the input file.
            csvParser.close ();
        }
    }
}
