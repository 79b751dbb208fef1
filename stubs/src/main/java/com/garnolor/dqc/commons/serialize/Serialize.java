// Stand-in for the host's Serialize: binary writing and reading of single values to and from
// streams. Numbers are big-endian; int and long are fixed width; a big long (a nullable Long),
// a string and a byte array may be null. A string (serializeString) is its char count (-1 for
// null) and UTF-16 chars; a prefixed string (serializePrefixString) is its UTF-8 byte count (-1 for
// null) and the bytes; a byte array is its length (-1 for null) and the bytes.
package com.garnolor.dqc.commons.serialize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Binary serialization of single values.
 */
public class Serialize {

    /** Serializer of (nullable) strings, as {@link #serializeString}. */
    public static final ISerializer<String> STRING = new ISerializer<String>() {
        @Override
        public void serialize(String object, OutputStream output) throws IOException {
            serializeString(object, output);
        }

        @Override
        public String deserialize(InputStream input) throws IOException {
            return deserializeString(input);
        }
    };

    private static int read(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static byte[] readFully(InputStream is, int len) throws IOException {
        byte[] buf = new byte[len];
        int off = 0;
        while (off < len) {
            int n = is.read(buf, off, len - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        return buf;
    }

    public static void serializeInt(int value, OutputStream os) throws IOException {
        os.write(value >>> 24);
        os.write(value >>> 16);
        os.write(value >>> 8);
        os.write(value);
    }

    /**
     * Writes a non-null Integer as {@link #serializeInt}; read back with {@link #deserializeInt}.
     */
    public static void serializeInteger(Integer value, OutputStream os) throws IOException {
        serializeInt(value.intValue(), os);
    }

    public static int deserializeInt(InputStream is) throws IOException {
        return (read(is) << 24) | (read(is) << 16) | (read(is) << 8) | read(is);
    }

    public static void serializeLong(long value, OutputStream os) throws IOException {
        serializeInt((int) (value >>> 32), os);
        serializeInt((int) value, os);
    }

    public static long deserializeLong(InputStream is) throws IOException {
        return ((long) deserializeInt(is) << 32) | (deserializeInt(is) & 0xFFFFFFFFL);
    }

    /**
     * Writes a nullable Long: a flag byte (0 for null), then the long.
     */
    public static void serializeBigLong(Long value, OutputStream os) throws IOException {
        os.write(value == null ? 0 : 1);
        if (value != null) {
            serializeLong(value, os);
        }
    }

    public static Long deserializeBigLong(InputStream is) throws IOException {
        return read(is) == 0 ? null : deserializeLong(is);
    }

    public static void serializeString(String value, OutputStream os) throws IOException {
        if (value == null) {
            serializeInt(-1, os);
            return;
        }
        serializeInt(value.length(), os);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            os.write(c >>> 8);
            os.write(c);
        }
    }

    public static String deserializeString(InputStream is) throws IOException {
        int len = deserializeInt(is);
        if (len < 0) {
            return null;
        }
        byte[] buf = readFully(is, len * 2);
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (((buf[2 * i] & 0xFF) << 8) | (buf[2 * i + 1] & 0xFF));
        }
        return new String(chars);
    }

    public static void serializePrefixString(String value, OutputStream os) throws IOException {
        serializeBin(value == null ? null : value.getBytes(StandardCharsets.UTF_8), os);
    }

    public static String deserializePrefixString(InputStream is) throws IOException {
        byte[] bytes = deserializeBin(is);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void serializeBin(byte[] value, OutputStream os) throws IOException {
        if (value == null) {
            serializeInt(-1, os);
            return;
        }
        serializeInt(value.length, os);
        os.write(value);
    }

    public static byte[] deserializeBin(InputStream is) throws IOException {
        int len = deserializeInt(is);
        return len < 0 ? null : readFully(is, len);
    }
}
