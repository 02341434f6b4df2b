/*
 * Turns Serializable objects into Base64 text through Java serialization and back, so that they
 * can be stored as plain strings. encodeBytes and decodeBytes both use the Base64.DEFAULT flag, so
 * the two directions match. When reading, a caller can supply a list of old class names and a
 * replacement class; CustomObjectInputStream then swaps the stored class descriptor so that data
 * written under another class name still loads. I/O and class-lookup failures are logged and
 * reported as null instead of being thrown.
 */
package com.brarilia.common.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.List;

public class ObjectSerializerUtility {

    private static final String TAG = "ObjectSerializerUtility";

    /**
     * Returns null for a null object or when writing fails.
     */
    public static String serializeObjectToString(Serializable object) {
        String serialObject = null;
        if (object != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(object);
                // Closing the stream before taking the buffer flushes any block data that
                // ObjectOutputStream still holds, so the byte array is complete.
                oos.close();
                serialObject = encodeBytes(baos.toByteArray());
            } catch (IOException ioe) {
                Log.e(TAG, "Unable to serialize object " + ioe);
            }
        }
        return serialObject;
    }

    public static Object deserializeStringToObject(String serialObject) {
        return deserializeStringToObject(serialObject, null, null);
    }

    /**
     * Returns null for null or empty input and for any read failure. The remapping stream is used
     * only when both the old-name list and the new class are non-null; otherwise class names are
     * resolved exactly as they were written.
     */
    public static Object deserializeStringToObject(String serialObject, List<String> oldSerializableClassNameList, Class<?> newSerializableClass) {
        if (serialObject == null || TextUtils.isEmpty(serialObject)) {
            return null;
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(decodeBytes(serialObject));

            ObjectInputStream ois;
            if (oldSerializableClassNameList == null || newSerializableClass == null) {
                ois = new ObjectInputStream(bais);
            } else {
                ois = new CustomObjectInputStream(bais, oldSerializableClassNameList, newSerializableClass);
            }

            return ois.readObject();
        } catch (ClassNotFoundException cnfe) {
            Log.e(TAG, "Unable to deserialize string " + cnfe);
        } catch (StreamCorruptedException sce) {
            Log.e(TAG, "Unable to deserialize string " + sce);
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to deserialize string " + ioe);
        }

        return null;
    }

    private static String encodeBytes(byte[] input) {
        // Base64.DEFAULT wraps lines; decodeBytes uses the same flag so both sides match.
        return new String(Base64.encode(input, Base64.DEFAULT));
    }

    private static byte[] decodeBytes(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    /**
     * Object stream that replaces class descriptors by name while reading.
     */
    private static class CustomObjectInputStream extends ObjectInputStream {

        private List<String> mOldSerializableClassNameList;
        private final Class<?> mNewSerializableClass;

        public CustomObjectInputStream(InputStream in, List<String> oldSerializableClassNameList, Class<?> newSerializableClass) throws IOException {
            super(in);
            mOldSerializableClassNameList = oldSerializableClassNameList;
            mNewSerializableClass = newSerializableClass;
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

            String readClassDescriptorName = resultClassDescriptor.getName();
            // This check runs for every descriptor in the stream, nested field types included. Any
            // name found in the old list is replaced by the local descriptor of the new class, so
            // with the list ["a.Old"] a stored a.Old instance is read as the new class, and its
            // fields are matched by the usual serialization rules.
            if (mOldSerializableClassNameList.contains(readClassDescriptorName)) {
                resultClassDescriptor = ObjectStreamClass.lookup(mNewSerializableClass);
            }
            return resultClassDescriptor;
        }
    }
}
