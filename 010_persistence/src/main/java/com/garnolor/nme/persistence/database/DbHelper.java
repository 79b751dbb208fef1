/*
 * Maps entity column types to Java classes and JDBC calls, and builds the SQL pieces the database
 * persistence layer shares. setParameter and getValue are the two directions of one storage
 * convention: booleans as 0/1 integers, BigInteger through BigDecimal, dates as timestamps.
 * addWhereParameters writes a WHERE clause with "?" placeholders. setupSearchParameters then binds
 * values by walking the same parameter tree in the same order, so the two must change together.
 * The remaining helpers empty tables, move long string columns last, and page through a disposable
 * iterable.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.io.StreamUtils;
import com.garnolor.dqc.commons.serialize.StringEscape;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.DbParameter;
import com.garnolor.nme.core.persistence.INmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeNativeCondition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DbHelper {

    private static final char SQ_CHAR = '\'';
    /**
     * Escapes single quotes inside string literals that appendParameterValue writes between
     * SQ_CHAR quotes.
     */
    private static final StringEscape SQ_ESC = new StringEscape(SQ_CHAR);

    /**
     * Reverse lookup for getTypeFor, keyed by boxed class; it holds seven entries, and byte[] and
     * any other class are absent.
     */
    private static final Map<Class<?>, EntityColumnType> CLS2ECT;

    static {

        CLS2ECT = new HashMap<>();
        CLS2ECT.put(String.class, EntityColumnType.STRING);
        CLS2ECT.put(Integer.class, EntityColumnType.INTEGER);
        CLS2ECT.put(Long.class, EntityColumnType.LONG_INT);
        CLS2ECT.put(BigInteger.class, EntityColumnType.LONG);
        CLS2ECT.put(BigDecimal.class, EntityColumnType.FLOAT);
        CLS2ECT.put(Date.class, EntityColumnType.DATETIME);
        CLS2ECT.put(Boolean.class, EntityColumnType.BOOLEAN);
    }

    /**
     * BOOLEAN maps to int.class because setParameter and getValue store booleans as 0/1 integers;
     * an unhandled enum value throws IllegalStateException.
     */
    public static Class<?> getJavaTypeFor(EntityColumnType type){

        switch (type){

            case STRING:
                return String.class;

            case INTEGER:
                return int.class;
            case LONG_INT:
                return long.class;
            case LONG:
                return BigInteger.class;
            case FLOAT:
                return BigDecimal.class;

            case BOOLEAN:
                return int.class;

            case BINARY:
                return byte[].class;

            case DAY:
            case DATETIME:
                return Date.class;

            default:
                throw new IllegalStateException("unknown type!?: "+type);
        }
    }

    /**
     * Primitives are boxed first, so int.class and Integer.class both give INTEGER; an unmapped
     * class such as byte[] gives null, and java.util.Date always gives DATETIME, never DAY.
     */
    public static EntityColumnType getTypeFor(Class<?> cls){

        if(cls.isPrimitive())
            cls = TypeUtils.getCorrespondingObjectType(cls);

        return CLS2ECT.get(cls);
    }

    /**
     * Binds value at the 1-based index using the JDBC setter for columnType; the value must
     * already be the Java class getJavaTypeFor names, otherwise the cast throws
     * ClassCastException.
     */
    public static void setParameter(PreparedStatement ps, int index, EntityColumnType columnType, Object value) throws SQLException {

        switch (columnType) {
            case STRING:
                ps.setString(index, (String) value);
                break;
            case INTEGER:
                if(value == null)
                    ps.setNull(index, Types.INTEGER);
                else
                    ps.setInt(index, ((Integer) value));
                break;
            case LONG_INT:
                if(value == null)
                    ps.setNull(index, Types.BIGINT);
                else
                    ps.setLong(index, ((Long) value));
                break;
            case LONG:
                // BigInteger has no JDBC setter of its own, so it is bound as a BigDecimal;
                // getValue turns it back with toBigInteger.
                if(value == null)
                    ps.setBigDecimal(index, null);
                else
                    ps.setBigDecimal(index, new BigDecimal(((BigInteger) value)));
                break;
            case FLOAT:
                ps.setBigDecimal(index, ((BigDecimal) value));
                break;
            case BOOLEAN:
                if(value == null)
                    ps.setNull(index, Types.INTEGER);
                else
                    ps.setInt(index, (((Boolean) value) ? 1 : 0));
                break;
            // The byte array is passed as a stream whose length is the array length.
            case BINARY: {
                ByteArrayInputStream bais = new ByteArrayInputStream((byte[])value);
                ps.setBinaryStream(index, bais, ((byte[]) value).length);
                break;
            }
            case DAY:
            // DAY and DATETIME are both bound as a full Timestamp built from the Date's
            // milliseconds, so a DAY value keeps whatever time part it carries.
            case DATETIME:
                if(value == null)
                    ps.setNull(index, Types.TIMESTAMP);
                else
                    ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
                break;
            default:
                throw new IllegalStateException("Unsupported column type " + columnType);

        }
    }

    /**
     * Reads the column at columnIndex and returns the same Java class setParameter accepts, or
     * null for SQL NULL.
     */
    public static Object getValue(ResultSet rs, int columnIndex, EntityColumnType columnType) throws SQLException {


        switch (columnType) {
            case STRING:
                return rs.getString(columnIndex);
            case INTEGER: {
                int i = rs.getInt(columnIndex);
                // getInt returns 0 for SQL NULL, so wasNull is needed to tell a stored 0 from
                // NULL; it is only checked when the value is 0.
                if(i == 0 && rs.wasNull())
                    return null;
                else
                    return i;
            }
            case LONG_INT: {
                long l = rs.getLong(columnIndex);
                if(l == 0 && rs.wasNull())
                    return null;
                else
                    return l;
            }
            case LONG: {
                BigDecimal bd = rs.getBigDecimal(columnIndex);
                if(bd == null)
                    return null;
                else
                    return bd.toBigInteger();
            }
            case FLOAT:
                return rs.getBigDecimal(columnIndex);
            case BOOLEAN: {
                // Only 1 reads as true: 0 gives false, NULL gives null, and any other integer such
                // as 2 also gives false.
                int v = rs.getInt(columnIndex);
                if(v == 0 && rs.wasNull())
                    return null;
                else
                    return v == 1;
            }
            case BINARY: {
                // The whole binary column is copied into memory; an IOException during the copy is
                // rethrown unchecked as WrappingRuntimeException.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = rs.getBinaryStream(columnIndex);
                if(is == null)
                    return null;
                try {
                    StreamUtils.copy(is, baos);
                } catch (IOException e) {
                    throw new WrappingRuntimeException(e);
                }
                return baos.toByteArray();
            }
            case DAY:
            case DATETIME:
                return makeDate(rs.getTimestamp(columnIndex));
            default:
                throw new IllegalStateException("Unsupported column type " + columnType);

        }
    }

    /**
     * Writes value as an inline SQL literal rather than a placeholder: strings and dates are
     * single-quoted, numbers use toString, booleans become 1 or 0. BINARY and null values are
     * rejected with an exception.
     */
    public static void appendParameterValue(StringBuilder sb, Object value, EntityColumnType columnType){

        if(value == null)
            throw new IllegalArgumentException("Value is null");

        String dateVal;
        switch (columnType) {
            case STRING:
                sb.append(SQ_CHAR);
                // Quotes inside the text are escaped by SQ_ESC so the literal cannot end early.
                sb.append(SQ_ESC.escape(value.toString()));
                sb.append(SQ_CHAR);
                break;
            case INTEGER:
            case LONG_INT:
            case LONG:
                sb.append(value.toString());
                break;
            case FLOAT:
                sb.append(value.toString());
                break;
            case BOOLEAN:
                final String val = ((Boolean) value ? "1" : "0");
                sb.append(val);
                break;
            // DAY and DATETIME produce the same text, both formatted by DateUtil.formatUsDate.
            case DAY:
                dateVal = DateUtil.formatUsDate(((Date) value));
                sb.append(SQ_CHAR);
                sb.append(dateVal);
                sb.append(SQ_CHAR);
                break;
            case DATETIME:
                dateVal = DateUtil.formatUsDate(((Date) value));
                sb.append(SQ_CHAR);
                sb.append(dateVal);
                sb.append(SQ_CHAR);
                break;
            default:
                throw new IllegalStateException("Unsupported column type for param " + columnType);

        }
    }

    private static Object makeDate(final java.sql.Timestamp timestamp) {
        if(timestamp == null)
            return null;
        else
            return new Date(timestamp.getTime());
    }

    /**
     * If emptying with the first mode throws SQLException, it is retried once with the other mode;
     * an exception from the second try reaches the caller.
     */
    public static void tryEmptyTable(final Connector c, final String tableName) throws SQLException {

        try {
            c.emptyTable(tableName, true);
        } catch (SQLException e) {
            // retry with the other emptying mode
            c.emptyTable(tableName, false);
        }

    }

    /**
     * Appends one condition per parameter, joined by the group's operator text, with nested groups
     * and native SQL each wrapped in parentheses. For example, an AND group of name = "x" and an
     * OR group of (age null, native "x>?") gives "d.name = ? AND (d.age IS NULL OR (x>?))". Column
     * names are prefixed with the alias "d.".
     */
    public static void addWhereParameters(final NmeSearchParameters params, final StringBuilder sb){
        // True until the first parameter is written, so the joining operator goes only between
        // conditions.
        boolean atF = true;
        for (final INmeSearchParameter param : params) {
            if(atF)
                atF = false;
            else
                sb.append(" ").append(params.getOperator().getOperatorText()).append(" ");

            if(param instanceof NmeSearchParameters) {
                sb.append("(");
                addWhereParameters((NmeSearchParameters)param, sb);
                sb.append(")");
            }
            else if(param instanceof NmeNativeCondition){
                NmeNativeCondition nativeCondition = (NmeNativeCondition)param;
                sb.append("(");
                sb.append(nativeCondition.getSql());
                sb.append(")");
            }
            else {
                NmeSearchParameter realParam = (NmeSearchParameter) param;
                final Object val = realParam.getValue();

                // A relational condition wraps the column, and later the placeholder, in
                // UPPER(...) when it is not case sensitive, so the comparison ignores case.
                if (val instanceof NmeRelationalCondition) {
                    NmeRelationalCondition rc = (NmeRelationalCondition) val;
                    if (rc.isCaseSensitive())
                        sb.append("d.").append(realParam.getName());
                    else
                        sb.append("UPPER(d.").append(realParam.getName()).append(")");

                    // A null comparison value is only valid with EQ or IS_NULL (gives IS NULL) and
                    // NE or IS_NOT_NULL (gives IS NOT NULL); any other operator throws. No
                    // placeholder is written, and setupSearchParameters binds nothing for it.
                    if (rc.getValue() == null) {
                        if (rc.getOperator() == NmeRelationalOperator.EQ || rc.getOperator() == NmeRelationalOperator.IS_NULL) {
                            sb.append(" IS NULL");
                        } else if (rc.getOperator() == NmeRelationalOperator.NE || rc.getOperator() == NmeRelationalOperator.IS_NOT_NULL) {
                            sb.append(" IS NOT NULL");
                        } else
                            throw new IllegalArgumentException("Parametr " + realParam.getName() + " is null and operator is " + rc.getOperator());
                    } else {
                        String op = rc.getOperator().getOperatorText();
                        sb.append(" ").append(op);

                        // Operators without a value get no "?", which matches
                        // setupSearchParameters skipping them when binding.
                        if (rc.getOperator().hasValue()) {
                            if (rc.isCaseSensitive())
                                sb.append(" ?");
                            else {
                                sb.append(" UPPER(?)");
                            }
                        }
                    }
                } else {
                    // A plain value means equality; null becomes IS NULL with no placeholder.
                    if (val == null) {
                        sb.append("d.").append(realParam.getName());
                        sb.append(" IS NULL");
                    } else {
                        sb.append("d.").append(realParam.getName());
                        sb.append(" = ?");
                    }
                }
            }
        }
    }

    /**
     * Binds values for the placeholders addWhereParameters wrote, starting at offset and recursing
     * into nested groups in the same order. It returns the next free index, so a caller can
     * continue binding after these. Each column's type is looked up by name through colName2type.
     */
    public static int setupSearchParameters(final PreparedStatement ps, final NmeSearchParameters params, int offset, Function<String, EntityColumnType> colName2type) throws SQLException {
        int index = offset;
        for (INmeSearchParameter param : params) {
            if(param instanceof NmeSearchParameters) {
                index = setupSearchParameters(ps, (NmeSearchParameters)param, index, colName2type);
            }
            else if(param instanceof NmeNativeCondition){
                NmeNativeCondition nativeCondition = (NmeNativeCondition)param;
                // Native SQL conditions bind their own parameters in list order, with the types
                // they carry.
                for (DbParameter parameter : nativeCondition.getParameters()) {
                    setParameter(ps, index, parameter.type, parameter.value);
                    ++index;
                }
            }
            else if(param instanceof NmeSearchParameter) {
                NmeSearchParameter realParam = (NmeSearchParameter) param;

                Object value = realParam.getValue();
                NmeRelationalOperator operator = NmeRelationalOperator.EQ;
                if(value instanceof NmeRelationalCondition){
                    NmeRelationalCondition rc = (NmeRelationalCondition) value;
                    value = rc.getValue();
                    operator = rc.getOperator();
                    // LIKE values are converted from '*' wildcards to SQL '%' before binding.
                    if(rc.getOperator() == NmeRelationalOperator.LIKE && value != null) {
                        value = replaceWildcards((String)value);
                    }
                }

                // Binding is skipped exactly where addWhereParameters wrote no "?", either because
                // the value is null or because the operator takes no value.
                if (value != null && operator.hasValue()) {
                    setParameter(ps, index, colName2type.apply(realParam.getName()), value);
                    ++index;
                }
            }
        }
        return index;
    }

    // turns '*' into '%'; a backslash escapes '*' and itself
    public static String replaceWildcards(String value) {

        // Worked example: a\*b*c\\d\x becomes a*b%c\d\x. A backslash before any other character is
        // kept, and a trailing lone backslash is dropped because nothing follows to emit it.
        StringBuilder sb = new StringBuilder(value.length());
        boolean wasSlash = false;
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if(c == '\\') {
                if(wasSlash) {
                    sb.append('\\');
                    wasSlash = false;
                }
                else {
                    wasSlash = true;
                }
            }
            else if(c == '*') {
                if (wasSlash) {
                    sb.append('*');
                }
                else {
                    sb.append('%');
                }
                wasSlash = false;
            }
            else {
                if (wasSlash) {
                    sb.append('\\');
                }
                sb.append(c);
                wasSlash = false;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the columns with oversized string columns moved to the end; both groups keep their
     * original relative order.
     */
    public static DbColInfo[] sortClobLast(final Connector connector, final List<DbColInfo> cols) {

        final List<DbColInfo> safeCols = new ArrayList<>();
        final List<DbColInfo> clobs = new ArrayList<>();

        for (DbColInfo col : cols) {

            // A string column counts as oversized when its size in bytes exceeds the connector's
            // varchar limit, for example maxSize 2000 × 3 bytes per char = 6000 > 4000.
            if(col.dataType == EntityColumnType.STRING && (  ((col.maxSize * connector.getCharBytes()) > connector.getMaxVarcharSize()) ))
                clobs.add(col);
            else
                safeCols.add(col);
        }

        safeCols.addAll(clobs);

        return safeCols.toArray(new DbColInfo[1]);
    }

    /**
     * Collects the items at positions offset through offset+count-1 of the iteration. For example,
     * offset 10 and count 5 return items 10 to 14. A count of 0 returns an empty list.
     */
    public static <T> Collection<T> toListWithDispose(INmeDisposableIterable<T> iterable, long offset, int count) throws NmeException {
        final List<T> ret = new ArrayList<>();
        try {
            long limit = offset+count;
            long pos = 0;
            for (T rec : iterable) {
                // Stops reading as soon as the window is full rather than draining the rest.
                if(pos >= limit) return ret;
                if(pos >= offset) ret.add(rec);
                pos++;
            }
            return ret;
        } finally {
            // The iterable is disposed in every case, including early return and exceptions, so
            // callers must not use it afterwards.
            iterable.dispose();
        }
    }





}
