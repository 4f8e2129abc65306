/*
 * Streams records out of an XML file and imports each one in turn, using a Jackson parser built
 * from XmlMapper's factory. loadObjects skips the root start token and, for each record, refills
 * the inherited values map from fields that managedMeta knows, converting each to its declared
 * class. It then calls performImportAction for that record and closes the parser once loading
 * ends, even on failure.
 */
package com.tibco.ep.dtm.administration.object;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlImporter extends ObjectImporter {

	private static final Logger LOG = LoggerFactory.getLogger(XmlImporter.class);
	private final JsonParser xmlParser;

	public XmlImporter(final String typeName, final ImportAction action, final File file, final ObjectTarget commandTarget)
			throws IOException {
		super(typeName, action, commandTarget);
		final XmlMapper xmlMapper = XmlMapper.builder().build();
		final XmlFactory xmlFactory = xmlMapper.getFactory();
		xmlParser = xmlFactory.createParser(file);
		// With this feature, closing the parser also closes the file stream it opened.
		xmlParser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
	}

	@Override
	protected void loadObjects() throws IOException {
		JsonToken currentToken = null;
		try {
			currentToken = xmlParser.nextToken();
			LOG.trace("skipping first token {}", currentToken);
			// Ends at the root's closing token (object or array) or at end of input, where
			// nextToken returns null.
			while ((currentToken = xmlParser.nextToken()) != JsonToken.END_OBJECT && currentToken != null && currentToken != JsonToken.END_ARRAY) {
				// Cleared per record so fields from the previous record never carry over into this
				// import.
				values.clear();
				LOG.trace("Start Object current token {}", currentToken);
				// Nested values are consumed by skipChildren or readValueAs, so the END_OBJECT
				// reached here closes the record itself.
				while ((currentToken = xmlParser.nextToken()) != JsonToken.END_OBJECT) {
					if (currentToken == JsonToken.FIELD_NAME) {
						final String fieldName = xmlParser.getCurrentName();
						LOG.trace("Current Field {} current token {}", fieldName, currentToken);
						final ManagedFieldMeta fieldMeta = managedMeta.getField(fieldName);
						if (fieldMeta == null) {
							LOG.trace("Skipping non-existant field {} current token {}", fieldName, currentToken);
							// move to the field's value and skip it with its children
							xmlParser.nextToken();
							xmlParser.skipChildren();
							continue;
						}
						final ManagedFieldType fieldType = fieldMeta.getFieldType();
						switch (fieldType) {
						case IGNORED:
						case IGNORED_ARRAY:
							addWarning(String.format("Import skipping field type \"%1$s\" field name \"%2$s\"", fieldType, fieldName));
							// move to the field's value and ignore it with its children
							xmlParser.nextToken();
							xmlParser.skipChildren();
							// Ignored fields still get a null entry, unlike unknown fields, which
							// get no entry at all.
							values.put(fieldName, null);
							continue;
						default:
							currentToken = xmlParser.nextToken();
							// An enum field with empty text, such as an empty element, is stored
							// as null instead of being converted.
							if (fieldMeta.getFieldClass().isEnum() && xmlParser.getTextLength() == 0) {
								// handle empty string as null
								values.put(fieldName, null);
								continue;
							}
							LOG.trace("Current Field {} current token {}", fieldName, currentToken);
							values.put(fieldName, xmlParser.readValueAs(fieldMeta.getFieldClass()));
							continue;
						}
					}
				}
				LOG.trace("End Object");
				performImportAction();
			}
			LOG.trace("End Load");
		} finally {
			xmlParser.close();
		}
	}
	
}
