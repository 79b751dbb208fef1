// Stand-in part of the plan engine: converts values to the classes plan columns hold (LONG BigInteger,
// INTEGER Integer, FLOAT BigDecimal, BOOLEAN Boolean, STRING String, DATETIME and DAY java.util.Date;
// dates as text are yyyy-MM-dd or yyyy-MM-dd HH:mm:ss). An empty text is null.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PlanValues {

    private PlanValues() {
    }

    public static Object convert(DataTypeEnum type, Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty() && type != DataTypeEnum.STRING)) {
            return null;
        }
        switch (type) {
            case LONG:
                if (value instanceof BigInteger) {
                    return value;
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toBigInteger();
                }
                return value instanceof Number ? BigInteger.valueOf(((Number) value).longValue()) : new BigInteger(value.toString().trim());
            case INTEGER:
                return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
            case FLOAT:
                if (value instanceof BigDecimal) {
                    return value;
                }
                if (value instanceof BigInteger) {
                    return new BigDecimal((BigInteger) value);
                }
                return value instanceof Number ? BigDecimal.valueOf(((Number) value).doubleValue()) : new BigDecimal(value.toString().trim());
            case BOOLEAN:
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
            case DATETIME:
            case DAY:
                return value instanceof Date ? value : parseDate(value.toString().trim());
            default:
                return value instanceof String ? value : value.toString();
        }
    }

    /** Text of a value for files: dates as yyyy-MM-dd HH:mm:ss (DAY yyyy-MM-dd), BigDecimal plain. */
    public static String format(DataTypeEnum type, Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(type == DataTypeEnum.DAY ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
