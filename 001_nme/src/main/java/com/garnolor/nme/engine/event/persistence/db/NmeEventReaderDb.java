/*
 * Iterates over events from a result set that the caller has already run, deserializing each row's
 * data column with the serializer for one event type. The caller also supplies the statement and a
 * precomputed count. reset rewinds the cursor, and dispose closes the result set, then the
 * statement.
 */
package com.garnolor.nme.engine.event.persistence.db;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventReader;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

public class NmeEventReaderDb<EVENT_TYPE> extends AbstractLazyIterator<EVENT_TYPE> implements INmeEventReader<EVENT_TYPE> {

    private final SemanticLogger logger = SemanticLoggerFactory.getLogger(NmeEventReaderDb.class);

    private final PreparedStatement ps;
    private final ResultSet rs;
    /**
     * Returned as given; it is not checked against the number of rows.
     */
    private final long count;
    private final Function<String, ISerializer<EVENT_TYPE>> serializerFn;
    private final String type;

    public NmeEventReaderDb(PreparedStatement ps, ResultSet rs, long count, Function<String, ISerializer<EVENT_TYPE>> serializerFn, String type) {
        this.ps = ps;
        this.rs = rs;
        this.count = count;
        this.serializerFn = serializerFn;
        this.type = type;
    }

    @Override
    public long getCount() {
        return count;
    }

    @Override
    public void reset() throws NmeException {
        try {
            // Rewinding needs a scrollable result set; on a forward-only one the SQLException is
            // wrapped as NmeException.
            rs.beforeFirst();
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public void dispose() throws NmeException {
        SqlUtils.safeResultSetClose(rs);
        SqlUtils.safeStatementClose(ps);
    }

    @Override
    protected EVENT_TYPE loadNextElement() {
        try {
            if (!rs.next()) {
                // Null is returned once the cursor has moved past the last row.
                return null;
            }

            InputStream eventData = rs.getBinaryStream(NmeEventPersistenceDb.E_COL_DATA);

            // The serializer is looked up for each row, always with this reader's fixed type, so
            // every row is decoded the same way.
            return serializerFn.apply(type).deserialize(eventData);
        } catch (SQLException | IOException e) {
            logger.messageId(e.getMessage()).error();
            // A read or decode error is logged and rethrown, so the iteration does not end early
            // as if complete.
            throw new IllegalStateException(e);
        }
    }
}
