/*
 * Enumerates the value types an entity column can have, each tied to the Java class its values
 * use, and converts loose input to and from that class. fromObject sends a non-null input to one
 * private reader per type, which accepts numbers, strings, dates or booleans as that type allows
 * and throws IllegalArgumentException otherwise. toString renders a value back to text, with dates
 * going through DateUtil's formatUsDay and formatUsDate. toMetadataType and toDqcDataType map each
 * constant to the metadata and DQC type enums, and toDqcColumnType builds a runtime type from the
 * latter.
 */
package com.garnolor.nme.core.model;

import com.garnolor.dqc.commons.metadata.DataType;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.nme.core.params.NmeRuntimeParameters;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Date;

public enum EntityColumnType {
    STRING(String.class),
    INTEGER(Integer.class),
    BOOLEAN(Boolean.class),
    /**
     * LONG is backed by BigInteger and LONG_INT by Long; fromObject follows these classes rather
     * than the constant names.
     */
    LONG(BigInteger.class),
    LONG_INT(Long.class),
    FLOAT(BigDecimal.class),
    DATETIME(Date.class),
    DAY(Date.class),
    /**
     * BINARY has no case in fromObject, toMetadataType or toDqcDataType, so those methods reach
     * their default branch and throw IllegalStateException for it.
     */
    BINARY(byte[].class);

    private static final String CONVERT_ERR = "Unable to convert type {0} to {1} type";
    /**
     * Copied once when the enum class is initialised, and readAsString uses this copy.
     */
    private static final boolean NORMALIZE_EMPTY_STRING_IS_NULL = NmeRuntimeParameters.NORMALIZE_EMPTY_STRING_IS_NULL;

    private final Class<?> typeClass;

    EntityColumnType(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    public Class<?> getTypeClass() {
        return this.typeClass;
    }

    /**
     * Delegates to SerializerFactory with the backing class; for example LONG asks for a
     * BigInteger serializer.
     */
    public <T> ISerializer<T> getSerializer() {
        return SerializerFactory.getSerializer(this.typeClass);
    }

    /**
     * Null stays null. DAY and DATETIME cast to Date, so a non-Date value there throws
     * ClassCastException; every other type uses the value's own toString, for example BigDecimal
     * 1.50 gives "1.50".
     */
    public String toString(Object value) {
        if (value == null) {
            return null;
        }

        switch (this) {
            case DAY:
                return DateUtil.formatUsDay((Date) value);
            case DATETIME:
                return DateUtil.formatUsDate((Date) value);
            default:
                return value.toString();
        }
    }

    /**
     * Returns the input converted to this constant's backing class and passes null through. DAY
     * and DATETIME share readAsDate, so a Date input comes back as is for both, with no truncation
     * done here.
     */
    public Object fromObject(Object object) {
        if (object == null) {
            return null;
        }
        switch (this) {
            case DAY:
                return this.readAsDate(object);
            case DATETIME:
                return this.readAsDate(object);
            case INTEGER:
                return this.readAsInteger(object);
            case LONG_INT:
                return this.readAsLong(object);
            case LONG:
                return this.readAsBigInteger(object);
            case FLOAT:
                return this.readAsBigDecimal(object);
            case BOOLEAN:
                return this.readAsBoolean(object);
            case STRING:
                return this.readAsString(object);
            default:
                throw new IllegalStateException("Unsupported NME type " + this);
        }
    }

    /**
     * Numbers narrow through intValue, so 3.9 gives 3 and a Long above Integer.MAX_VALUE wraps
     * around. Strings must be plain integer text, so "3.0" throws NumberFormatException. Any other
     * input raises IllegalArgumentException naming the input class and this constant.
     */
    private Integer readAsInteger(Object input) throws NumberFormatException {
        if (input instanceof Number) {
            return ((Number) input).intValue();
        } else if (input instanceof String) {
            return Integer.valueOf((String) input);
        } else {
            throw new IllegalArgumentException(MessageFormat.format(CONVERT_ERR, input.getClass(), this.name()));
        }
    }

    /**
     * Same rules as readAsInteger but with longValue: BigDecimal 2.7 gives 2, and a BigInteger
     * beyond the long range keeps only its low 64 bits.
     */
    private Long readAsLong(Object input) throws NumberFormatException {
        if (input instanceof Number) {
            return ((Number) input).longValue();
        } else if (input instanceof String) {
            return Long.valueOf((String) input);
        } else {
            throw new IllegalArgumentException(MessageFormat.format(CONVERT_ERR, input.getClass(), this.name()));
        }
    }

    private BigInteger readAsBigInteger(Object input) throws NumberFormatException {
        if (input instanceof BigInteger) {
            return (BigInteger) input;
        } else if (input instanceof Number) {
            // Goes through the number's decimal text, so an Integer or Long converts exactly. A
            // Double yields text such as "2.5" or even "1.0", which the BigInteger constructor
            // rejects with NumberFormatException.
            return new BigInteger(((Number) input).toString());
        } else if (input instanceof String) {
            return new BigInteger((String) input);
        } else {
            throw new IllegalArgumentException(MessageFormat.format(CONVERT_ERR, input.getClass(), this.name()));
        }
    }

    private BigDecimal readAsBigDecimal(Object input) throws NumberFormatException {
        if (input instanceof BigDecimal) {
            return (BigDecimal) input;
        } else if (input instanceof Number) {
            // Uses the number's text rather than its double value, so Double 0.1 becomes
            // BigDecimal 0.1 and not the long binary expansion that new BigDecimal(0.1) would
            // give.
            return new BigDecimal(((Number) input).toString());
        } else if (input instanceof String) {
            return new BigDecimal((String) input);
        } else {
            throw new IllegalArgumentException(MessageFormat.format(CONVERT_ERR, input.getClass(), this.name()));
        }
    }

    /**
     * Only Date (including subclasses) and String are accepted; a numeric epoch value is rejected
     * with IllegalArgumentException.
     */
    private Date readAsDate(Object input) {
        if (input instanceof Date) {
            return (Date) input;
        } else if (input instanceof String) {
            return DateUtil.parseUsDate((String) input);
        } else {
            throw new IllegalArgumentException(MessageFormat.format(CONVERT_ERR, input.getClass(), this.name()));
        }
    }

    private Boolean readAsBoolean(Object input) {
        if (input instanceof Boolean) {
            return (Boolean) input;
        } else if (input instanceof String) {
            // parseBoolean gives true only for "true" in any letter case. Every other string,
            // "yes" and "1" included, gives false rather than an error.
            return Boolean.parseBoolean((String) input);
        } else {
            throw new IllegalArgumentException(MessageFormat.format(CONVERT_ERR, input.getClass(), this.name()));
        }
    }

    private String readAsString(Object input) {
        if (input instanceof String) {
            // Only the exact empty string is turned into null, and only when the flag is on; " "
            // stays as it is.
            if (NORMALIZE_EMPTY_STRING_IS_NULL && "".equals(input)) {
                return null;
            }
            return (String) input;
        } else if (input instanceof Integer || input instanceof Long || input instanceof BigInteger) {
            return input.toString();
        } else if (input instanceof Date) {
            // Uses formatUsDate, the same format toString uses for DATETIME, so text from a DAY
            // value is written in that form too.
            return DateUtil.formatUsDate((Date) input);
        } else {
            throw new IllegalArgumentException(MessageFormat.format(CONVERT_ERR, input.getClass(), this.name()));
        }
    }

    public DataType toMetadataType() {
        switch (this) {
            case DAY:
                return DataType.DAY;
            case DATETIME:
                return DataType.DATETIME;
            case INTEGER:
                return DataType.INTEGER;
            // LONG_INT and LONG both map to BIG_INTEGER, so the result does not tell the
            // Long-backed and BigInteger-backed types apart.
            case LONG_INT:
                return DataType.BIG_INTEGER;
            case LONG:
                return DataType.BIG_INTEGER;
            case FLOAT:
                return DataType.FLOAT;
            case BOOLEAN:
                return DataType.BOOLEAN;
            case STRING:
                return DataType.STRING;
            default:
                throw new IllegalStateException("Unsupported NME type " + this);
        }
    }

    /**
     * Built from toDqcDataType, so it throws for the same constants that method rejects.
     */
    public RuntimeDataType toDqcColumnType() {
        return RuntimeDataType.valueOf(this.toDqcDataType());
    }

    public DataTypeEnum toDqcDataType() {
        switch (this) {
            case DAY:
                return DataTypeEnum.DAY;
            case DATETIME:
                return DataTypeEnum.DATETIME;
            case INTEGER:
                return DataTypeEnum.INTEGER;
            // Here both LONG_INT and LONG map to DQC LONG, unlike the BIG_INTEGER choice in
            // toMetadataType.
            case LONG_INT:
                return DataTypeEnum.LONG;
            case LONG:
                return DataTypeEnum.LONG;
            case FLOAT:
                return DataTypeEnum.FLOAT;
            case BOOLEAN:
                return DataTypeEnum.BOOLEAN;
            case STRING:
                return DataTypeEnum.STRING;
            default:
                throw new IllegalStateException("DQC does not support NME type " + this);
        }
    }
}
