/*
 * Writes every object of one managed type into a file as XML, under a single root element. The
 * constructor opens the file as a UTF-8 stream and wraps it in a StAX writer. exportRecords writes
 * the root, then pulls objects from the inherited iterator, each inside its own Transaction, and
 * hands each to writeObject. writeObject emits one element named after the type, with a child
 * element for each recorded field that is not null. Errors go to markAsFailure and the loop stops
 * once hasFailed is set; the writer and the file stream are closed only at the end of
 * exportRecords.
 */
package com.tibco.ep.dtm.administration.object;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.Transaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exporter for type to XML format.
 *
 */
@SuppressWarnings("nls")
class XMLExporter extends ObjectExporter {
	// Mixin that attaches the unsafe property filter by name
	@JsonFilter(FILTER_NAME)
	private final static class UnsafePropertyFilterByNameMixIn {
	}

	private final static String FILTER_NAME = "Filter unsafe properties by name"; //$NON-NLS-1$

	/**
	 * The encoder is used only for primitive byte arrays, which become one Base64 text node rather
	 * than one child element per byte.
	 */
	private final Base64.Encoder base64Encoder = Base64.getEncoder();
	/**
	 * All XML goes through this writer, which sits on top of xmlOut.
	 */
	private final XMLStreamWriter xmlStreamWriter;
	/**
	 * This is kept apart from the stream writer because XMLStreamWriter.close() does not close the
	 * output beneath it, so exportRecords has to close this as well.
	 */
	private final OutputStreamWriter xmlOut;

	
	/**
	 * Construct a {@link XMLExporter}.
	 * 
	 * @param typeName
	 *            The type name to be exported.
	 * @param file
	 *            The file to export into.
	 * @param commandTarget
	 *            The target of the command.
	 * @throws XMLStreamException 
	 *            If the XML writer cannot be created.
	 * @throws FileNotFoundException 
	 *            If the file cannot be opened for writing.
	 */
	XMLExporter(String typeName, File file, ObjectTarget commandTarget) throws XMLStreamException, FileNotFoundException {
		super(typeName, commandTarget);
		
		// Opening the file creates it or truncates it, and a FileNotFoundException reaches the
		// caller. Fixing UTF-8 here matches the encoding that the plain writeStartDocument() call
		// declares.
		this.xmlOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		// The StAX implementation is picked by the standard factory lookup, so the exact output
		// formatting depends on what is on the classpath.
		XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newFactory();
		xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(xmlOut);
	}


	/**
	 * Export the records from objects into the file as XML elements under a root element.
	 */
	@Override
	public void exportRecords() {
		try {
			// With no arguments this declares XML version 1.0 and UTF-8 encoding, which agrees
			// with the encoding chosen for xmlOut in the constructor.
			xmlStreamWriter.writeStartDocument();
			xmlStreamWriter.writeStartElement("root");
		} catch (XMLStreamException xmlse) {
			// A failure here is only recorded. Execution still reaches the end-element and close
			// steps below, so the file is always released.
			markAsFailure(xmlse.getMessage());
		}

		// hasFailed is checked before each object, not during one. An object that is already being
		// written is finished before the loop stops.
		while (iterator.hasNext() && !hasFailed) {

			/*
			 * Run each cycle in a separate transaction
			 */
			new Transaction("XMLExporter.exportRecords") { //$NON-NLS-1$
				@Override
				protected void run() {
					try {
						// next() is called inside run(), so the object is read under the same
						// transaction that writes it.
						writeObject(iterator.next());
					} catch (XMLStreamException ioe) {
						// The checked XMLStreamException is caught inside run() because run()
						// cannot declare it. It is turned into a recorded failure that ends the
						// loop through hasFailed.
						markAsFailure(ioe.getMessage());
					}
				}
			}.execute();

			/*
			 * Check to see if we have been interrupted.
			 */
			if (Thread.interrupted()) {
				markAsFailure("Export Thread was interrupted"); //$NON-NLS-1$
			}
		}

		try {
			// This closes the root element opened at the start. If an object element was left open
			// by a failure, the writeEndDocument call that follows closes any start tags still
			// open.
			xmlStreamWriter.writeEndElement();
			xmlStreamWriter.writeEndDocument();
		} catch (XMLStreamException xmlse) {
			markAsFailure(xmlse.getMessage());
		}finally {
            try {
            	xmlStreamWriter.close();
            } catch (XMLStreamException ioe) {
            	markAsFailure(ioe.getMessage());
            } finally {
            	try {
            		xmlOut.close();
            	} catch (IOException ioe) {
            		markAsFailure(ioe.getMessage());
            	}
            }	
		}
	}	

	/*
	 * Write an object as an XML element, with one child element per non-null field.
	 */

	private void writeObject(Object object) throws XMLStreamException {
		// The reference is fetched once and then used for every null check and slot read of this
		// object's fields.
		byte[] objectRef = ManagedObject.getObjectReference(object);

		// The element takes the type name, and each child takes the field name. For a type Order
		// with a field qty of 3, the output is <Order><qty>3</qty></Order>.
		xmlStreamWriter.writeStartElement(managedMeta.getTypeName());


		// Child elements appear in the order of metaFields.
		for (ManagedFieldMeta fieldMeta : metaFields) {
			// We never record IGNORED or IGNORED_ARRAY
			if (!ManagedFieldType.IGNORED.equals(fieldMeta.getFieldType()) && !ManagedFieldType.IGNORED_ARRAY.equals(fieldMeta.getFieldType())) {
				int slotIndex = fieldMeta.getSlotIndex();
				// A null field gives no element, which keeps it distinct from an empty array,
				// which gives an empty element. For a String[] field tags: null gives nothing, {}
				// gives <tags/>, and {"a", null} gives <tags><tags>a</tags><tags/></tags>.
				if (NativeRuntime.isNull(objectRef, slotIndex)) {
					continue;
				}

				switch (fieldMeta.getFieldType()) {
				// Boxed scalar fields are written as the toString() of the value read from the
				// slot. For example, true becomes <flag>true</flag>.
				case BOOLEAN:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(NativeRuntime.getBooleanRef(objectRef, slotIndex).toString());
					xmlStreamWriter.writeEndElement();
					break;
				// Boxed arrays use the same pattern in every case below. An outer element carries
				// the field name, and each entry is a child with that same name. A null entry
				// becomes an empty child, so positions are kept.
				case BOOLEAN_ARRAY:
					Boolean[] booleanArray = (Boolean[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (booleanArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Boolean value : booleanArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.toString());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				// Primitive arrays cannot hold null entries, so each entry is written as a text
				// child without any null check.
				case BOOLEAN_PRIMITIVE_ARRAY:
					boolean[] bpa = (boolean[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (bpa.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (boolean value : bpa) {
							xmlStreamWriter.writeStartElement(fieldMeta.getName());
							xmlStreamWriter.writeCharacters(Boolean.toString(value));
							xmlStreamWriter.writeEndElement();
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case BYTE:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(NativeRuntime.getByteRef(objectRef, slotIndex).toString());
					xmlStreamWriter.writeEndElement();
					break;
				case BYTE_ARRAY:
					Byte[] byteArray = (Byte[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (byteArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Byte value : byteArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.toString());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case BYTE_PRIMITIVE_ARRAY:
					// A primitive byte array is one Base64 text node rather than per-entry
					// children. For example, {1, 2, 3} is written as AQID.
					byte[] byteArrayP = (byte[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (byteArrayP.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						xmlStreamWriter.writeCharacters(base64Encoder.encodeToString(byteArrayP));
						xmlStreamWriter.writeEndElement();
					}
					break;
				case CHARACTER:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(NativeRuntime.getCharacterRef(objectRef, slotIndex).toString());
					xmlStreamWriter.writeEndElement();
					break;
				case CHARACTER_ARRAY:
					Character[] charArray = (Character[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (charArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Character value : charArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.toString());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case CHARACTER_PRIMITIVE_ARRAY:
					// A primitive char array is joined into one string rather than written per
					// entry. For example, {'h', 'i'} becomes <f>hi</f>. A Character[] array, by
					// contrast, gets one child for each character.
					char[] charParray = (char[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (charParray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						xmlStreamWriter.writeCharacters(String.valueOf(charParray));
						xmlStreamWriter.writeEndElement();
					}
					break;
				case DATE:
					// Dates are written as milliseconds since the epoch from getTime(). A Date one
					// second after the epoch is written as 1000.
					Date dateValue = (Date) NativeRuntime.getReference(objectRef, slotIndex);
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(Long.toString(dateValue.getTime()));
					xmlStreamWriter.writeEndElement();
					break;
				case DATE_ARRAY:
					Date[] dateArray = (Date[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (dateArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Date value : dateArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(Long.toString(value.getTime()));
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case DOUBLE:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					// Double.toString can produce scientific notation. For example, 1e10 is
					// written as 1.0E10, and NaN is written as NaN.
					xmlStreamWriter.writeCharacters(NativeRuntime.getDoubleRef(objectRef, slotIndex).toString());
					xmlStreamWriter.writeEndElement();
					break;
				case DOUBLE_ARRAY:
					Double[] doubleArray = (Double[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (doubleArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Double value : doubleArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.toString());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case DOUBLE_PRIMITIVE_ARRAY:
					double[] dpa = (double[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (dpa.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (double value : dpa) {
							xmlStreamWriter.writeStartElement(fieldMeta.getName());
							xmlStreamWriter.writeCharacters(Double.toString(value));
							xmlStreamWriter.writeEndElement();
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case ENUM:
					// name() is used instead of toString(), so the constant's declared name is
					// written even when the enum overrides toString().
					Enum<?> eValue = (Enum<?>) NativeRuntime.getReference(objectRef, slotIndex);
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(eValue.name());
					xmlStreamWriter.writeEndElement();
					break;
				case ENUM_ARRAY:
					Enum<?>[] eArray = (Enum<?>[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (eArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Enum<?> value : eArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.name());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case FLOAT:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(NativeRuntime.getFloatRef(objectRef, slotIndex).toString());
					xmlStreamWriter.writeEndElement();
					break;
				case FLOAT_ARRAY:
					Float[] floatArray = (Float[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (floatArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Float value : floatArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.toString());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case FLOAT_PRIMITIVE_ARRAY:
					float[] fpa = (float[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (fpa.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (float value : fpa) {
							xmlStreamWriter.writeStartElement(fieldMeta.getName());
							xmlStreamWriter.writeCharacters(Float.toString(value));
							xmlStreamWriter.writeEndElement();
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case INTEGER:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(NativeRuntime.getIntegerRef(objectRef, slotIndex).toString());
					xmlStreamWriter.writeEndElement();
					break;
				case INTEGER_ARRAY:
					Integer[] integerArray = (Integer[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (integerArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Integer value : integerArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.toString());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case INTEGER_PRIMITIVE_ARRAY:
					int[] ipa = (int[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (ipa.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (int value : ipa) {
							xmlStreamWriter.writeStartElement(fieldMeta.getName());
							xmlStreamWriter.writeCharacters(Integer.toString(value));
							xmlStreamWriter.writeEndElement();
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case LONG:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(NativeRuntime.getLongRef(objectRef, slotIndex).toString());
					xmlStreamWriter.writeEndElement();
					break;
				case LONG_ARRAY:
					Long[] longArray = (Long[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (longArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Long value : longArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.toString());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case LONG_PRIMITIVE_ARRAY:
					long[] lpa = (long[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (lpa.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (long value : lpa) {
							xmlStreamWriter.writeStartElement(fieldMeta.getName());
							xmlStreamWriter.writeCharacters(Long.toString(value));
							xmlStreamWriter.writeEndElement();
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case SHORT:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					xmlStreamWriter.writeCharacters(NativeRuntime.getShortRef(objectRef, slotIndex).toString());
					xmlStreamWriter.writeEndElement();
					break;
				case SHORT_ARRAY:
					Short[] shortArray = (Short[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (shortArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (Short value : shortArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value.toString());
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case SHORT_PRIMITIVE_ARRAY:
					short[] spa = (short[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (spa.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (short value : spa) {
							xmlStreamWriter.writeStartElement(fieldMeta.getName());
							xmlStreamWriter.writeCharacters(Short.toString(value));
							xmlStreamWriter.writeEndElement();
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				case STRING:
					xmlStreamWriter.writeStartElement(fieldMeta.getName());
					// writeCharacters escapes markup characters such as < and &, so string content
					// cannot break the element structure.
					xmlStreamWriter.writeCharacters((String) NativeRuntime.getReference(objectRef, slotIndex));
					xmlStreamWriter.writeEndElement();
					break;
				case STRING_ARRAY:
					String[] stringArray = (String[]) NativeRuntime.getReference(objectRef, slotIndex);
					if (stringArray.length == 0) {
						xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
					} else {
						xmlStreamWriter.writeStartElement(fieldMeta.getName());
						for (String value : stringArray) {
							if (value == null) {
								xmlStreamWriter.writeEmptyElement(fieldMeta.getName());
							} else {
								xmlStreamWriter.writeStartElement(fieldMeta.getName());
								xmlStreamWriter.writeCharacters(value);
								xmlStreamWriter.writeEndElement();
							}
						}
						xmlStreamWriter.writeEndElement();
					}
					break;
				// Because of the check above, these cases are never reached. The cases are listed
				// so that the default branch only catches types this switch does not know.
				case IGNORED:
					// Ignored refs and arrays are never recorded.
				case IGNORED_ARRAY:
					break;
				default:
					// The assert fires only when assertions are enabled. Without them, an unknown
					// field type is silently skipped and no element is written for it.
					assert false : "Unhandled ManagedFieldType :" + fieldMeta.getFieldType() + " for " + managedMeta.getTypeName() + ":" //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
							+ fieldMeta.getName();
					break;
				}
			}
		}

		// This closes the per-object element opened before the field loop. Every field branch
		// closes its own elements, so nesting stays balanced.
		xmlStreamWriter.writeEndElement();
	}
}
