/*
 * Encodes a JSONObject into a Parcel as tagged binary values and decodes it back; ApiMessage uses
 * this as its binary form. Each value is written as a one-byte type tag followed by its payload.
 * Objects carry a key count followed by key/value pairs, and arrays carry an entry count followed
 * by values, recursing through internalWriteObject and internalReadObject. The reader must consume
 * bytes in exactly the order the writer produced them, so both sides have to change together when
 * a type is added.
 */
package com.obsatro.navui.api;

import android.os.Parcel;

import com.obsatro.navui.api.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides binary JSON protocol for NavUiApi communication.
 */
final class BinaryProtocol {

    /**
     * Writes JSON format in binary format to a parcel.
     * @param parcel the stream to write to.
     * @param jsonObj the object to writeToParcel.
     * @throws JSONException on JSON errors
     */
    static void writeJSON(final Parcel parcel, final JSONObject jsonObj) throws JSONException {
        if (parcel == null) { throw new NullPointerException("Output parcel cannot be null"); }
        if (jsonObj == null) { throw new NullPointerException("JSONObject cannot be null"); }

        // The top-level object is written with its own TYPE_JSON_OBJECT tag, which
        // internalReadJSON checks first.
        internalWriteJSON(parcel, jsonObj);

        // dataSize is the size of the whole parcel, including anything written before this object,
        // not just the JSON bytes.
        if (Log.V) {
            Log.v(TAG, "Data written to output parcel (bytes): " + parcel.dataSize());
        }
    }

    /**
     * Reads JSON encoded data from a parcel.
     * @param parcel the stream to read from.
     * @return JSONObject.
     * @throws JSONException on JSON errors.
     */
    static JSONObject readJSON(final Parcel parcel) throws JSONException {
        if (parcel == null) { throw new NullPointerException("Input parcel cannot be null"); }

        if (Log.V) {
            Log.v(TAG, "Data available in input parcel (bytes): " + parcel.dataSize());
        }

        return internalReadJSON(parcel);
    }

    private static void internalWriteJSON(final Parcel stream, final JSONObject object) throws JSONException {
        final Iterator<String> keys = object.keys();
        // The count written before the pairs must equal the number of keys iterated, because the
        // reader loops exactly that many times.
        final int nofKeys = object.length();

        stream.writeByte(TYPE_JSON_OBJECT);
        stream.writeInt(nofKeys);
        while (keys.hasNext()) {
            final String key = keys.next();
            stream.writeString(key);
            final Object value = object.get(key);
            internalWriteObject(stream, value);
        }
    }
    
    private static void internalWriteObject(final Parcel stream, final Object value) throws JSONException {
        // Both Java null and JSONObject.NULL are written as TYPE_NULL, and the reader returns
        // JSONObject.NULL for it.
        if (value == null || value == JSONObject.NULL) {
            stream.writeByte(TYPE_NULL);
        } else if (value instanceof Integer) {
            stream.writeByte(TYPE_INTEGER);
            stream.writeInt((Integer) value);
        } else if (value instanceof Long) {
            stream.writeByte(TYPE_LONG);
            stream.writeLong((Long) value);
        } else if (value instanceof Short) {
            stream.writeByte(TYPE_SHORT);
            // A short is sent as a full int on the wire and narrowed back by the reader.
            stream.writeInt(((Short) value).intValue());
        } else if (value instanceof Float) {
            stream.writeByte(TYPE_FLOAT);
            stream.writeFloat((Float) value);
        } else if (value instanceof Double) {
            stream.writeByte(TYPE_DOUBLE);
            stream.writeDouble((Double) value);
        } else if (value instanceof Boolean) {
            stream.writeByte(TYPE_BOOLEAN);
            // The reader treats only 1 as true; any other byte gives false.
            stream.writeByte(((Boolean) value).booleanValue() ? (byte) 1 : (byte) 0);
        } else if (value instanceof Enum) {
            // Enum constants go out as TYPE_STRING with their toString text, so the receiver sees
            // a plain string, not the enum.
            stream.writeByte(TYPE_STRING);
            stream.writeString(value.toString());
        } else if (value instanceof String) {
            stream.writeByte(TYPE_STRING);
            stream.writeString((String) value);
        } else if (value instanceof JSONObject) {
            // A nested object is tagged here and again inside internalWriteJSON;
            // internalReadObject consumes the first tag and internalReadJSON the second.
            stream.writeByte(TYPE_JSON_OBJECT);
            internalWriteJSON(stream, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            stream.writeByte(TYPE_JSON_ARRAY);
            final JSONArray array = (JSONArray) value;
            final int nofEntries = array.length();
            stream.writeInt(nofEntries);
            for (int i = 0; i < nofEntries; ++i) {
                internalWriteObject(stream, array.get(i));
            }
        } else {
            // Any other type, such as a Character or a collection that is not a JSONArray, stops
            // the write with an exception.
            throw new IllegalArgumentException("Unsupported data type while writing to output stream: " +
                    value.getClass().getName());
        }
    }

    private static JSONObject internalReadJSON(final Parcel stream) throws JSONException {
        final JSONObject object = new JSONObject();

        byte value = stream.readByte();
        // Guards the format: a parcel positioned anywhere but at an object tag is rejected rather
        // than misread.
        if (value != TYPE_JSON_OBJECT) {
            throw new IllegalStateException("Protocol error while reading from input stream. " +
                    "Expected TYPE_JSON_OBJECT but found " + value);
        }

        final int nofKeys = stream.readInt();
        for (int i = 0; i < nofKeys; ++i) {
            final String key = stream.readString();
            final Object obj = internalReadObject(stream);
            // A later duplicate key replaces the earlier value, as JSONObject.put does.
            object.put(key, obj);
        }

        return object;
    }

    private static Object internalReadObject(final Parcel stream) throws JSONException {
        final byte objectType = stream.readByte();
        switch (objectType) {
        case TYPE_NULL:
            return JSONObject.NULL;
        case TYPE_INTEGER:
            return stream.readInt();
        case TYPE_LONG:
            return stream.readLong();
        case TYPE_SHORT:
            return (short) stream.readInt();
        case TYPE_FLOAT:
            return stream.readFloat();
        case TYPE_DOUBLE:
            return stream.readDouble();
        case TYPE_BOOLEAN:
            byte boolValue = stream.readByte();
            if (boolValue == 1) {
                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        case TYPE_ENUM: // consider Enum as a String
            stream.readString(); 
        case TYPE_STRING:
            return stream.readString();
        case TYPE_JSON_OBJECT:
            return internalReadJSON(stream);
        case TYPE_JSON_ARRAY:
            final int nofValues = stream.readInt();
            JSONArray array = new JSONArray();
            for (int i = 0; i < nofValues; ++i) {
                // Entries are filled by index in wire order, so the array keeps the sender's
                // ordering.
                array.put(i, internalReadObject(stream));
            }
            return array;
        default:
            // An unknown tag aborts decoding, since its payload size cannot be known and the rest
            // of the stream could not be read.
            throw new IllegalArgumentException("Unsupported data type while reading from input stream: " + objectType);
        }
    }

    /** Log tag */
    private static final String TAG = "BinaryProtocol";

    /** 0x00: Data type, null */
    private static final byte TYPE_NULL = 0x00;

    /** 0x01: Data type, integer */
    private static final byte TYPE_INTEGER = 0x01;

    /** 0x02: Data type, long */
    private static final byte TYPE_LONG = 0x02;

    /** 0x03: Data type, short */
    private static final byte TYPE_SHORT = 0x03;

    /** 0x04: Data type, floating point */
    private static final byte TYPE_FLOAT = 0x04;

    /** 0x05: Data type, double */
    private static final byte TYPE_DOUBLE = 0x05;

    /** 0x06: Data type, boolean */
    private static final byte TYPE_BOOLEAN = 0x06;
    
    /** 0x07: Data type, enum, is passed on as a String */
    private static final byte TYPE_ENUM = 0x07;
    
    /** 0x08: Data type, string */
    private static final byte TYPE_STRING = 0x08;

    /** 0x09: Data type, JSON object */
    private static final byte TYPE_JSON_OBJECT = 0x09;

    /** 0x0A: Data type, JSON array */
    private static final byte TYPE_JSON_ARRAY = 0x0A;
}
