// Stand-in for the host's JDBC value strategies by data type: dates become Timestamps, BigIntegers
// BigDecimals; the other types (strings, numbers, booleans) go as they are.
package com.garnolor.dqc.io.jdbc;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

public class JdbcIOStrategyFactory {

    public static final JdbcIOStrategyFactory INSTANCE = new JdbcIOStrategyFactory();

    public IJdbcIOStrategy getStrategy(DataTypeEnum type) {
        switch (type) {
            case DATETIME:
            case DAY:
                return v -> v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
            case LONG:
                return v -> v instanceof BigInteger ? new BigDecimal((BigInteger) v) : v;
            default:
                return v -> v;
        }
    }
}
