package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.persistence.database.DbTemporaryTableProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

/**
 * VldbVisibilityResolver resolves if a record with given creation and deletion Transaction IDs is visible
 * in current transaction.
 *
 */
public class VldbVisibilityResolver {

    /**
     * Null means the committed ids are written inline into the SQL condition instead of being read
     * from a temporary table.
     */
    private final DbTemporaryTableProvider.DbTemporaryTable tidTable;

    private final Long currentTransactionId;
    private final long allCommittedBelow;
    private final long maxKnownTransactionId;
    private final Set<Long> committedKnownTransactionIds;

    /**
     * Create the visibility resolver for data deducted from specified parameters.
     * @param currentTransactionId current Transaction's ID or null if there is no Transaction
     * @param allCommittedBelow Transactions with ID lower than specified were all committed
     * @param maxKnownTransactionId known Transactions with ID higher than specified not yet committed
     * @param committedKnownTransactionIds known committed Transactions inside the range <allCommittedBelow, maxKnownTransactionId>
     * @param tidTable temporary table for the committed TIDs, or null to list them directly in the condition
     */
    public VldbVisibilityResolver(Long currentTransactionId, long allCommittedBelow, long maxKnownTransactionId, Set<Long> committedKnownTransactionIds, DbTemporaryTableProvider.DbTemporaryTable tidTable) {
        this.currentTransactionId = currentTransactionId;
        this.allCommittedBelow = allCommittedBelow;
        this.maxKnownTransactionId = maxKnownTransactionId;
        this.committedKnownTransactionIds = committedKnownTransactionIds;

        this.tidTable = tidTable;
    }

    /**
     * @return true if the record is visible to given data specified in in constructor
     */
    public boolean isVisible(Long ctid, Long dtid) {
        // Visible means created by a committed transaction and either never deleted or deleted by
        // one that is not committed. With allCommittedBelow=10, ctid=5 and dtid=12 not in the
        // known set, the row is visible.
        if (ctid == null) {
            throw new IllegalStateException("null creation TID encountered!");
        } else if (!isCommitted(ctid)) {
            return false;
        } else {
            return dtid == null || !isCommitted(dtid);
        }
    }

    /**
     * Checks go from cheapest to most specific. The current transaction counts as committed so it
     * sees its own changes, but only within [allCommittedBelow, maxKnownTransactionId]; an id
     * above the max is always treated as uncommitted.
     */
    private boolean isCommitted(long tid) {
        if (tid < allCommittedBelow) {
            return true;
        } else if (tid > maxKnownTransactionId) {
            return false;
        } else if (currentTransactionId != null && tid == currentTransactionId) {
            return true;
        } else {
            return committedKnownTransactionIds.contains(tid);
        }
    }

    /**
     * Must be called right before usage in visibility condition.
     * Prepares data for visibilty condition - in current session it fills the temporary table with the current TID and all committed TIDs known to this resolver.
     */
    void prepareForVisibilityCondition(IConnection connection) {
        if (tidTable != null) {
            PreparedStatement stmt = null;
            try {
                // The table is emptied first so ids left by an earlier use on this connection do
                // not change the result.
                tidTable.ensureEmptyInConnection(connection);
                stmt = connection.prepareStatement(tidTable.getInsertSql());
                if (currentTransactionId != null) {
                    // The current transaction id is inserted with the committed ids, matching
                    // isCommitted, which treats it as committed.
                    stmt.setLong(1, currentTransactionId);
                    stmt.addBatch();
                }
                for (Long tid: committedKnownTransactionIds) {
                    stmt.setLong(1, tid);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            } catch (SQLException e) {
                throw new RuntimeException("Cannot prepare VisibilityResolver's temporary TIDs table", e);
            } finally {
                SqlUtils.safeStatementClose(stmt);
            }
        }
    }

    /**
     * prepareForVisibilityCondition must be always called before to ensure the content of the table.
     * Return the condition that data fulfilling this condition will be visible to this resolver.
     * Result is simple condition just WHERE clause.
     *
     * @param dTab name of the table containing record's xctid field (represents data)
     * @param xTab name of the X-table (containing xdtid)
     * @return text of the visibility condition without "WHERE " prefix
     */
    public String getVisibilityCondition(String dTab, String xTab) {
        if (tidTable != null) {
            return getVisibilityConditionInTable(dTab, xTab);
        } else {
            return getVisibilityConditionInArray(dTab, xTab);
        }
    }

    private String getVisibilityConditionInArray(String dTab, String xTab) {
        StringBuilder ckts = new StringBuilder("(");
        boolean first = true;
        if (currentTransactionId != null) {
            ckts.append(Long.toString(currentTransactionId));
            first = false;
        }
        for (Long tid : committedKnownTransactionIds) {
            if (first) {
                ckts.append(tid.toString());
                first = false;
            } else {
                ckts.append(',').append(tid.toString());
            }
        }
        ckts.append(")");
        final String cktList = ckts.toString();

        // An empty IN list would be invalid SQL. Example: allCommittedBelow=10, no current
        // transaction and no known ids gives "((d.xctid < 10) AND (x.xdtid IS NULL OR x.xdtid >=
        // 10))".
        boolean empty = "()".equals(cktList); // an empty IN list is left out of the condition

        StringBuilder stringBuilder = new StringBuilder("((");
        stringBuilder.append(dTab).append(".xctid").append(" < ").append(allCommittedBelow);
        if (!empty) {
            stringBuilder.append(" OR ").append(dTab).append(".xctid").append(" IN ").append(cktList);
        }
        stringBuilder.append(") AND (");
        // Unlike isVisible, the SQL condition has no upper bound at maxKnownTransactionId; it
        // relies only on the listed ids.
        stringBuilder.append(xTab).append(".xdtid").append(" IS NULL OR ").append(xTab).append(".xdtid").append(" >= ").append(allCommittedBelow);
        if (!empty) {
            stringBuilder.append(" AND ").append(xTab).append(".xdtid").append(" NOT IN ").append(cktList);
        }
        stringBuilder.append("))");
        return stringBuilder.toString();
    }

    private String getVisibilityConditionInTable(String dTab, String xTab) {
        // Same condition as the inline form, but it reads the ids from the temporary table, so
        // prepareForVisibilityCondition must fill it on the same connection first.
        return new StringBuilder("((").append(dTab).append(".xctid").append(" < ").append(allCommittedBelow).append(" OR ").append(dTab).append(".xctid").append(" IN ")
                .append("(SELECT tid FROM ").append(tidTable.getName()).append(")").append(")")
                .append(" AND (").append(xTab).append(".xdtid").append(" IS NULL OR ").append(xTab).append(".xdtid").append(" >= ").append(allCommittedBelow)
                .append(" AND ").append(xTab).append(".xdtid").append(" NOT IN ").append("(SELECT tid FROM ").append(tidTable.getName()).append(")").append("))").toString();
    }

    /**
     * Gets snapshot of current state of the visibility resolver.
     * @return the Transaction reference representing state of current Transaction.
     */
    public NmeTransactionReference getTransactionReference() {
        // The snapshot leaves out the current transaction id and maxKnownTransactionId.
        return new NmeTransactionReference(allCommittedBelow, committedKnownTransactionIds);
    }

    /**
     * @return Current Transaction's ID or null if there is no Transaction.
     */
    public Long getCurrentTransactionId() {
        return currentTransactionId;
    }

    /**
     * Get detailed information about current state of the resolver in a textual form.
     * For debugging purposes only.
     * @return detailed information about current state of the resolver
     */
    public String getDebugInfo() {
        return "VldbVisibilityResolver(minKnown=" + allCommittedBelow +", maxKnown=" + maxKnownTransactionId + ", committedList=" + committedKnownTransactionIds.toString() + ")";
    }

}
