// Stand-in for the host's GenericIObjectSerializer: writes the records of a format column by column, each value with
// the SerializerFactory serializer of its type's class (STRING String, INTEGER Integer, LONG BigInteger, FLOAT
// BigDecimal, BOOLEAN Boolean, DATETIME and DAY Date), and reads them back into new records of that format.
package com.garnolor.dqc.expressions.model.data.serializer;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Binary serializer of the records of one format.
 */
public class GenericIObjectSerializer implements ISerializer<IObject> {

    private final IObjectFormat format;
    private final IObjectAttributeAccessor[] accessors;
    private final ISerializer<Object>[] serializers;

    @SuppressWarnings("unchecked")
    public GenericIObjectSerializer(IObjectFormat format) {
        this.format = format;
        ObjectAttributeInfo[] columns = format.getColumns();
        this.accessors = new IObjectAttributeAccessor[columns.length];
        this.serializers = new ISerializer[columns.length];
        for (int i = 0; i < columns.length; i++) {
            accessors[i] = format.createBinding(columns[i].getName());
            serializers[i] = SerializerFactory.getSerializer(valueClass(columns[i]));
        }
    }

    private static Class<?> valueClass(ObjectAttributeInfo column) {
        switch (column.getType().toEnum()) {
        case INTEGER: return Integer.class;
        case LONG: return BigInteger.class;
        case FLOAT: return BigDecimal.class;
        case BOOLEAN: return Boolean.class;
        case DATETIME:
        case DAY: return Date.class;
        default: return String.class;
        }
    }

    @Override
    public void serialize(IObject object, OutputStream output) throws IOException {
        for (int i = 0; i < accessors.length; i++) {
            serializers[i].serialize(accessors[i].get(object), output);
        }
    }

    @Override
    public IObject deserialize(InputStream input) throws IOException {
        IObject object = format.createNewObject();
        for (int i = 0; i < accessors.length; i++) {
            accessors[i].set(object, serializers[i].deserialize(input));
        }
        return object;
    }
}
