// Stand-in for the host's SerializerFactory: the binary serializer of the values of a column class
// (String, Integer, Long, BigInteger, BigDecimal, Boolean, Date, byte[]); every one of them takes
// and gives back null (a flag byte, 0 for null, leads each value).
package com.garnolor.dqc.commons.serialize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Serializers per value class.
 */
public class SerializerFactory {

    /**
     * Writes and reads the non-null value; the null flag is handled around it.
     */
    private interface ValueCodec {
        void write(Object value, OutputStream os) throws IOException;

        Object read(InputStream is) throws IOException;
    }

    private static final class NullSafeSerializer implements ISerializer<Object> {
        private final ValueCodec codec;

        private NullSafeSerializer(ValueCodec codec) {
            this.codec = codec;
        }

        @Override
        public void serialize(Object object, OutputStream output) throws IOException {
            output.write(object == null ? 0 : 1);
            if (object != null) {
                this.codec.write(object, output);
            }
        }

        @Override
        public Object deserialize(InputStream input) throws IOException {
            return readByte(input) == 0 ? null : this.codec.read(input);
        }
    }

    private static int readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static ValueCodec codec(Class<?> cls) {
        if (cls == String.class) {
            return new ValueCodec() {
                public void write(Object v, OutputStream os) throws IOException { Serialize.serializePrefixString((String) v, os); }
                public Object read(InputStream is) throws IOException { return Serialize.deserializePrefixString(is); }
            };
        } else if (cls == Integer.class) {
            return new ValueCodec() {
                public void write(Object v, OutputStream os) throws IOException { Serialize.serializeInt((Integer) v, os); }
                public Object read(InputStream is) throws IOException { return Serialize.deserializeInt(is); }
            };
        } else if (cls == Long.class) {
            return new ValueCodec() {
                public void write(Object v, OutputStream os) throws IOException { Serialize.serializeLong((Long) v, os); }
                public Object read(InputStream is) throws IOException { return Serialize.deserializeLong(is); }
            };
        } else if (cls == Boolean.class) {
            return new ValueCodec() {
                public void write(Object v, OutputStream os) throws IOException { os.write((Boolean) v ? 1 : 0); }
                public Object read(InputStream is) throws IOException { return readByte(is) == 1; }
            };
        } else if (cls == Date.class) {
            return new ValueCodec() {
                public void write(Object v, OutputStream os) throws IOException { Serialize.serializeLong(((Date) v).getTime(), os); }
                public Object read(InputStream is) throws IOException { return new Date(Serialize.deserializeLong(is)); }
            };
        } else if (cls == BigInteger.class) {
            return new ValueCodec() {
                public void write(Object v, OutputStream os) throws IOException { Serialize.serializeBin(((BigInteger) v).toByteArray(), os); }
                public Object read(InputStream is) throws IOException { return new BigInteger(Serialize.deserializeBin(is)); }
            };
        } else if (cls == BigDecimal.class) {
            return new ValueCodec() {
                public void write(Object v, OutputStream os) throws IOException {
                    Serialize.serializeInt(((BigDecimal) v).scale(), os);
                    Serialize.serializeBin(((BigDecimal) v).unscaledValue().toByteArray(), os);
                }
                public Object read(InputStream is) throws IOException {
                    int scale = Serialize.deserializeInt(is);
                    return new BigDecimal(new BigInteger(Serialize.deserializeBin(is)), scale);
                }
            };
        } else if (cls == byte[].class) {
            return new ValueCodec() {
                public void write(Object v, OutputStream os) throws IOException { Serialize.serializeBin((byte[]) v, os); }
                public Object read(InputStream is) throws IOException { return Serialize.deserializeBin(is); }
            };
        }
        throw new IllegalArgumentException("No serializer for " + cls);
    }

    /**
     * The (null-safe) serializer of values of the class.
     */
    @SuppressWarnings("unchecked")
    public static <T> ISerializer<T> getSerializer(Class<?> cls) {
        return (ISerializer<T>) new NullSafeSerializer(codec(cls));
    }

    /**
     * The serializer of values of the class that also takes null; all serializers of this factory do.
     */
    public static <T> ISerializer<T> getSafeSerializer(Class<?> cls) {
        return getSerializer(cls);
    }
}
