/*
 * Streams a JSON file of records into managed objects of one type, one record at a time. The
 * constructor opens a Jackson parser over the file. loadObjects, which
 * ObjectImporter.loadObjectsForAction calls, walks either a top-level array of objects or a single
 * object. It fills the shared values map from each object's fields, reading each value with the
 * class recorded in ManagedFieldMeta, and hands each finished record to performImportAction.
 */
package com.tibco.ep.dtm.administration.object;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonImporter
    extends ObjectImporter
{
    private static final Logger LOG = LoggerFactory.getLogger(JsonImporter.class);

    /**
     * Single-use parser over the import file; loadObjects closes it, so an importer can load only
     * once.
     */
    protected final JsonParser jsonParser;

    public JsonImporter(final String typeName,
                        final ImportAction action,
                        final File file,
                        final ObjectTarget commandTarget)
        throws IOException
    {
        super(typeName, action, commandTarget);
        final JsonFactory jsonFactory = new MappingJsonFactory();
        jsonParser = jsonFactory.createParser(file);
        jsonParser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
    }

    @Override
    protected void loadObjects()
        throws IOException
    {
        JsonToken currentToken = null;
        try {
            //Skip the opening token of an array; a single object's opening token starts its one record
            currentToken = jsonParser.nextToken();
            LOG.info("skipping first token {}", currentToken);
            // For "[{...},{...}]" the first token is START_ARRAY, so atRecord is false and the
            // loop fetches each record's START_OBJECT. For "{...}" the START_OBJECT already read
            // is the record itself and must not be consumed again.
            boolean atRecord = currentToken == JsonToken.START_OBJECT;

            // Stops at end of input (null), at an array's closing bracket, or at an END_OBJECT
            // where a record should begin; after a lone top-level object the next token is null.
            while ((currentToken = atRecord ? currentToken : jsonParser.nextToken()) != JsonToken.END_OBJECT &&
                   currentToken != null && currentToken != JsonToken.END_ARRAY) { // For each Object
                atRecord = false;
                // values is reused across records, so clearing it means a field absent from this
                // object is passed on as null rather than carried over from the previous record.
                values.clear();
                LOG.trace("Start Object current token {}", currentToken);
                // jsonParser.nextToken() field name or end object
                while ((currentToken = jsonParser.nextToken()) != JsonToken.END_OBJECT) { // For each Field
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = jsonParser.getCurrentName();
                        LOG.trace("Current Field {} current token {}", fieldName, currentToken);
                        // JSON names are matched exactly against managed field names; an unknown
                        // name has its value skipped so the parser stays aligned on the next field
                        // name.
                        final ManagedFieldMeta fieldMeta = managedMeta.getField(fieldName);
                        if (fieldMeta == null) {
                            LOG.trace("Skipping non-existant field {} current token {}", fieldName, currentToken);
                            //Move onto the value so that its whole structure is skipped
                            jsonParser.nextToken();
                            jsonParser.skipChildren();
                            continue;
                        }

                        final ManagedFieldType fieldType = fieldMeta.getFieldType();
                        switch (fieldType) {
                            case IGNORED_ARRAY:
                            case IGNORED: {//Must consume structure
                                addWarning(String.format("Import skipping field type \"%1$s\" field name \"%2$s\"",
                                                         fieldType,
                                                         fieldName));
                                //Move onto the value so that its whole structure is skipped
                                jsonParser.nextToken();
                                jsonParser.skipChildren();
                                values.put(fieldName, null);
                                break;
                            }
                            case ENUM: {//Blank enum values are set to null
                                //Always advance before getting value
                                currentToken = jsonParser.nextToken();
                                // An empty JSON string such as "" becomes null instead of being
                                // bound to an enum constant; Enum.class itself is not an enum
                                // class, so it never passes this test.
                                if (fieldMeta.getFieldClass().isEnum() && jsonParser.getTextLength() == 0) {
                                    values.put(fieldName, null);
                                } else {
                                    LOG.trace("Current Field {} current token {}", fieldName, currentToken);
                                    // readValueAs consumes the whole value, nested arrays or
                                    // objects included, so the next nextToken yields a field name
                                    // or END_OBJECT.
                                    values.put(fieldName, jsonParser.readValueAs(fieldMeta.getFieldClass()));
                                }
                                break;
                            }
                            default: { //Always advance before getting value
                                currentToken = jsonParser.nextToken();
                                LOG.trace("Current Field {} current token {}", fieldName, currentToken);
                                values.put(fieldName, jsonParser.readValueAs(fieldMeta.getFieldClass()));
                                break;
                            }
                        }
                        continue;
                    }
                } //end of each field
                LOG.trace("End Object");
                performImportAction();
            } //end of each object
            LOG.trace("End Load");
        } finally {
            // Because AUTO_CLOSE_SOURCE is enabled, this also closes the file, and it runs even
            // when parsing or binding throws.
            jsonParser.close();
        }
    }
}
