/*
 * Writes the objects from the inherited iterator to a UTF-8 JSON file as one top-level array of
 * objects. exportRecords opens the array and reads each object in its own transaction. writeObject
 * turns that object into one JSON object by walking metaFields and reading each slot from the
 * object's raw reference with the NativeRuntime getter for the field's type. Write errors go to
 * markAsFailure instead of being thrown, and the loop stops once hasFailed is set. After that the
 * array is ended and the generator closed.
 */
package com.tibco.ep.dtm.administration.object;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export of records in type data in JSON format
 */
class JSONExporter extends ObjectExporter
{
    private final static Logger LOG = LoggerFactory.getLogger ( JSONExporter.class );

    private final JsonGenerator jsonGenerator;
    private final ObjectMapper jsonmapper;

    JSONExporter ( String classname, File outputfile, ObjectTarget commandTarget ) throws IOException
    {
        super ( classname, commandTarget );
        jsonmapper = new ObjectMapper ();
        jsonmapper.setVisibility ( PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY );
        jsonmapper.setSerializationInclusion ( JsonInclude.Include.NON_NULL );
        jsonmapper.enable ( SerializationFeature.INDENT_OUTPUT );
        JsonFactory jsonFactory = jsonmapper.getFactory ();
        // Owns the output file. AUTO_CLOSE_TARGET makes the close() in exportRecords close the
        // file too.
        jsonGenerator = jsonFactory.createGenerator ( outputfile, JsonEncoding.UTF8 );
        jsonGenerator.enable ( JsonGenerator.Feature.AUTO_CLOSE_TARGET );
    }

    @Override
    public void exportRecords ()
    {
        try
        {
            // Opens the top-level array that every object goes into. A failure here is recorded,
            // not thrown, and the loop's hasFailed check then decides whether any object is
            // written.
            jsonGenerator.writeStartArray ();
        }
        catch ( IOException ioe )
        {
            markAsFailure ( ioe.getMessage () );
        }

        try
        {
            while ( iterator.hasNext () && !hasFailed )
            {
                // Each object is fetched by iterator.next() inside run, so it is read within its
                // own transaction. An IOException from writing it goes to markAsFailure and does
                // not leave run. Thread.interrupted() also clears the interrupt flag, so one
                // interrupt is reported once.
                new Transaction ( "JSONExporter.exportRecords" )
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

            // The array is ended even after a failure marked in the loop. close runs in finally, so
            // the file is released even if a write throws.
            jsonGenerator.writeEndArray ();
        }
        catch ( IOException ioe )
        {
            markAsFailure ( ioe.getMessage () );
        }
        finally
        {
            try
            {
                // Through AUTO_CLOSE_TARGET this also closes the output file.
                jsonGenerator.close ();
            }
            catch ( IOException ioe )
            {
                markAsFailure ( ioe.getMessage () );
            }
        }
    }

    /**
     * Each call writes one complete JSON object, with the fields in metaFields order, reading slot
     * values through the object's raw reference. An IOException part way through propagates to the
     * transaction in exportRecords, which records it.
     */
    private void writeObject ( Object object ) throws IOException
    {
        jsonGenerator.writeStartObject ();

        byte[] objectRef = ManagedObject.getObjectReference ( object );

        for ( ManagedFieldMeta fieldMeta : metaFields )
        {
            int slotIndex = fieldMeta.getSlotIndex ();

            // This check comes before the type switch, so a null slot of any field type, the
            // IGNORED ones included, is written as an explicit JSON null under the field name.
            if ( NativeRuntime.isNull ( objectRef, slotIndex ) )
            {
                jsonGenerator.writeNullField ( fieldMeta.getName () );
                continue;
            }

            switch ( fieldMeta.getFieldType () )
            {
                // A non-null IGNORED or IGNORED_ARRAY slot writes nothing, so the field is absent
                // from the object.
                case IGNORED:
                case IGNORED_ARRAY:
                    break;

                case BOOLEAN:
                    jsonGenerator.writeBooleanField ( fieldMeta.getName (),
                        NativeRuntime.getBooleanRef ( objectRef, slotIndex ) );
                    break;

                case BYTE:
                    // The byte is widened to short so it comes out as a plain JSON number. For
                    // example, a stored byte of -5 is written as -5.
                    jsonGenerator.writeNumberField ( fieldMeta.getName (),
                        (short) NativeRuntime.getByteRef ( objectRef, slotIndex ).byteValue () );
                    break;

                case CHARACTER:
                    // A single character is written as a one-character JSON string, not as its
                    // numeric code.
                    jsonGenerator.writeStringField ( fieldMeta.getName (),
                        NativeRuntime.getCharacterRef ( objectRef, slotIndex ).toString () );
                    break;

                case DOUBLE:
                    // Boxed scalars are unboxed so the generator's numeric overloads are used. The
                    // isNull check above has already handled a null slot, so the getter result is
                    // not null here.
                    jsonGenerator.writeNumberField ( fieldMeta.getName (),
                        NativeRuntime.getDoubleRef ( objectRef, slotIndex ).doubleValue () );
                    break;

                case FLOAT:
                    jsonGenerator.writeNumberField ( fieldMeta.getName (),
                        NativeRuntime.getFloatRef ( objectRef, slotIndex ).floatValue () );
                    break;

                case INTEGER:
                    jsonGenerator.writeNumberField ( fieldMeta.getName (),
                        NativeRuntime.getIntegerRef ( objectRef, slotIndex ).intValue () );
                    break;

                case LONG:
                    jsonGenerator.writeNumberField ( fieldMeta.getName (),
                        NativeRuntime.getLongRef ( objectRef, slotIndex ).longValue () );
                    break;

                case SHORT:
                    jsonGenerator.writeNumberField ( fieldMeta.getName (),
                        NativeRuntime.getShortRef ( objectRef, slotIndex ).shortValue () );
                    break;

                case STRING:
                    // The stored reference is cast to String. A null string slot was already
                    // written as JSON null by the isNull check.
                    jsonGenerator.writeStringField ( fieldMeta.getName (),
                        (String) NativeRuntime.getReference ( objectRef, slotIndex ) );
                    break;

                case BOOLEAN_ARRAY:
                    // The field type decides the cast. BOOLEAN_ARRAY expects a Boolean[] in the
                    // slot and BOOLEAN_PRIMITIVE_ARRAY a boolean[], and the other array pairs
                    // follow the same rule.
                    final Boolean[] booleanObjectArray =
                        (Boolean[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    // writeArrayFieldStart writes the field name and opens the array, and
                    // writeEndArray below closes it. For example, Boolean[] {true, null} becomes
                    // "f": [true, null].
                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // A null element is written as JSON null, in every array of boxed values.
                    for ( Boolean b : booleanObjectArray )
                    {
                        if ( b == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeBoolean ( b );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case BOOLEAN_PRIMITIVE_ARRAY:
                    final boolean[] booleanArray =
                        (boolean[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // A primitive array cannot hold nulls, so its elements are written without a
                    // null check.
                    for ( boolean b : booleanArray )
                    {
                        jsonGenerator.writeBoolean ( b );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case BYTE_ARRAY:
                    final Byte[] byteObjectArray =
                        (Byte[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each Byte element is widened through shortValue, the same as a single BYTE
                    // value, so elements appear as numbers.
                    for ( Byte b : byteObjectArray )
                    {
                        if ( b == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeNumber ( b.shortValue () );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case BYTE_PRIMITIVE_ARRAY:
                    final byte[] byteArray =
                        (byte[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // For example, bytes {1, -1} become [1, -1], an array of numbers rather than
                    // one encoded string.
                    for ( byte b : byteArray )
                    {
                        jsonGenerator.writeNumber ( (short) b );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case CHARACTER_ARRAY:
                    final Character[] characterObjectArray =
                        (Character[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    for ( Character c : characterObjectArray )
                    {
                        if ( c == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeString ( c.toString () );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case CHARACTER_PRIMITIVE_ARRAY:
                    final char[] charArray =
                        (char[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    // Unlike CHARACTER_ARRAY, a char[] is written as one JSON string rather than
                    // an array. For example, {'h','i'} becomes "hi".
                    jsonGenerator.writeStringField ( fieldMeta.getName (),String.valueOf(charArray ));
                    break;

                case DATE:
                    // A date is written as its getTime() value, milliseconds since the epoch, as a
                    // JSON number.
                    jsonGenerator.writeNumberField ( fieldMeta.getName (),
                        ( (Date) NativeRuntime.getReference ( objectRef, slotIndex ) ).getTime () );
                    break;

                case DATE_ARRAY:
                    final Date[] dateArray =
                        (Date[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each non-null element is written as epoch milliseconds, matching the single
                    // DATE case.
                    for ( Date d : dateArray )
                    {
                        if ( d == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeNumber (d.getTime ());
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case DOUBLE_ARRAY:
                    final Double[] doubleObjectArray =
                        (Double[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    for ( Double d : doubleObjectArray )
                    {
                        if ( d == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeNumber ( d.doubleValue () );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case DOUBLE_PRIMITIVE_ARRAY:
                    final double[] doubleArray =
                        (double[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each double is written with the primitive overload, so no boxing or null
                    // handling is involved.
                    for ( double d : doubleArray )
                    {
                        jsonGenerator.writeNumber ( d );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case ENUM:
                    // An enum is written by name(), not by ordinal, so the output carries the
                    // constant's name.
                    jsonGenerator.writeStringField ( fieldMeta.getName (),
                        ( (Enum<?>) NativeRuntime.getReference ( objectRef, slotIndex ) ).name () );
                    break;

                case ENUM_ARRAY:
                    final Enum<?>[] enumObjectArray =
                        (Enum<?>[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each non-null element is written by name(), as in the single ENUM case.
                    for ( Enum<?> enumVal : enumObjectArray )
                    {
                        if ( enumVal == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeString ( enumVal.name () );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case FLOAT_ARRAY:
                    final Float[] objectFloatArray =
                        (Float[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    for ( Float f : objectFloatArray )
                    {
                        if ( f == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeNumber ( f.floatValue () );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case FLOAT_PRIMITIVE_ARRAY:
                    final float[] floatArray = (float[])
                        NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each float is written with the float overload, matching the single FLOAT
                    // case.
                    for ( float f : floatArray )
                    {
                        jsonGenerator.writeNumber ( f );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case INTEGER_ARRAY:
                    final Integer[] integerObjectArray =
                        (Integer[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    for ( Integer i : integerObjectArray )
                    {
                        if ( i == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeNumber ( i.intValue () );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case INTEGER_PRIMITIVE_ARRAY:
                    final int[] intArray =
                        (int[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each int is written with the int overload, the same number form as INTEGER
                    // values.
                    for ( int l : intArray )
                    {
                        jsonGenerator.writeNumber ( l );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case LONG_ARRAY:
                    final Long[] longObjectArray =
                        (Long[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    for ( Long l : longObjectArray )
                    {
                        if ( l == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeNumber ( l.longValue () );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case LONG_PRIMITIVE_ARRAY:
                    final long[] longArray =
                        (long[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each long is written with the long overload, matching the single LONG case.
                    for ( long l : longArray )
                    {
                        jsonGenerator.writeNumber ( l );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case SHORT_ARRAY:
                    final Short[] shortObjectArray =
                        (Short[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each non-null Short element is written as a number via shortValue, matching
                    // SHORT.
                    for ( Short s : shortObjectArray )
                    {
                        if ( s == null )
                            jsonGenerator.writeNull ();
                        else
                            jsonGenerator.writeNumber ( s.shortValue () );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case SHORT_PRIMITIVE_ARRAY:
                    final short[] shortArray =
                        (short[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    for ( short s : shortArray )
                    {
                        jsonGenerator.writeNumber ( s );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                case STRING_ARRAY:
                    final String[] stringObjectArray =
                        (String[]) NativeRuntime.getReference ( objectRef, slotIndex );

                    jsonGenerator.writeArrayFieldStart ( fieldMeta.getName () );
                    // Each element is passed straight to writeString. Jackson writes a JSON null
                    // when that String is null.
                    for ( String s : stringObjectArray )
                    {
                        jsonGenerator.writeString ( s );
                    }
                    jsonGenerator.writeEndArray ();
                    break;

                default:
                    // A field type with no case here writes nothing, so that field is absent from
                    // the object.
                    break;
            }
        }

        // Closes the object opened at the top of this method. The start and end calls must stay
        // paired, because the generator rejects an end that does not match the open context.
        jsonGenerator.writeEndObject ();
    }
}
