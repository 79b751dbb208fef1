// Stand-in for the host's matching engine: a small working replacement. Records whose match columns are all
// equal (as text, and not all empty) get the same group (master) id: the smallest id a stored member holds
// (stored members come through the persistence's key fetcher), else the smallest one an input record
// holds and need not rematch or holds as its own id (a master matched against masters), else a new one
// from the persistence. Isolated records, records without match values and all records in no-match mode stay alone.
// Every record gets match info (quality 1, the group's first record as related id, the rule name) and its key
// stored through the persistence. Records whose proposal columns are equal but which ended in different
// groups give match proposals (quality 0.5).
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.processor.engine.PlanValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MdUnifyCore implements IMdUnifyCore {

    /** Format of match proposals. */
    public static final StandardRecordFormat PROPOSAL_FORMAT = new StandardRecordFormat(
            col("record_id", DataTypeEnum.LONG), col("related_record_id", DataTypeEnum.LONG),
            col("master_id", DataTypeEnum.LONG), col("related_master_id", DataTypeEnum.LONG),
            col("match_quality", DataTypeEnum.FLOAT), col("match_rule_name", DataTypeEnum.STRING),
            col("matching_name", DataTypeEnum.STRING), col("from_proposal_rule", DataTypeEnum.BOOLEAN),
            col("from_constraint_issue", DataTypeEnum.BOOLEAN));

    static {
        PROPOSAL_FORMAT.lock();
    }

    /** Where the core sends records. */
    public interface ISink {
        void send(IRecord rec) throws Exception;
    }

    private final String name;
    private final String rule;
    private final IRecordFormat format;
    private final int[] matchIdx;
    private final int[] proposalIdx;
    private final List<IRecord> input = new ArrayList<>();
    private IMduPersistence persistence;
    private ISink output;
    private ISink proposals;

    public MdUnifyCore(String name, String rule, IRecordFormat format, List<String> matchColumns, List<String> proposalColumns) {
        this.name = name;
        this.rule = rule;
        this.format = format;
        this.matchIdx = indexes(format, matchColumns);
        this.proposalIdx = indexes(format, proposalColumns);
    }

    private static ColumnInfo col(String name, DataTypeEnum type) {
        return new ColumnInfo(RuntimeDataType.valueOf(type), name, AccessMode.RW);
    }

    private static int[] indexes(IRecordFormat format, List<String> columns) {
        int[] ret = new int[columns.size()];
        ColumnInfo[] cols = format.getColumns();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = -1;
            for (int j = 0; j < cols.length; j++) {
                if (cols[j].getName().equals(columns.get(i))) {
                    ret[i] = j;
                }
            }
            if (ret[i] < 0) {
                throw new IllegalArgumentException("Column '" + columns.get(i) + "' not in the records of matching " + name(columns));
            }
        }
        return ret;
    }

    private static String name(List<String> columns) {
        return columns.toString();
    }

    public void setPersistence(IMduPersistence persistence) {
        this.persistence = persistence;
    }

    public void setOutput(ISink output) {
        this.output = output;
    }

    /** Null disables proposals. */
    public void setProposals(ISink proposals) {
        this.proposals = proposals;
    }

    @Override
    public synchronized void processBatch(IRecord[] batch) {
        for (IRecord r : batch) {
            input.add(r);
        }
    }

    @Override
    public synchronized void process() throws Exception {
        IMduPersistence p = persistence;
        boolean noMatch = p.isNoMatchMode();
        Map<String, List<IRecord>> groups = new LinkedHashMap<>();
        List<IRecord> alone = new ArrayList<>();
        Set<Long> inputIds = new LinkedHashSet<>();
        for (IRecord r : input) {
            inputIds.add(p.getId(r));
            String key = noMatch || p.isIsolated(r) ? null : key(r, matchIdx);
            if (key == null) {
                alone.add(r);
            } else {
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        final Map<Long, IRecord> fetched = new LinkedHashMap<>();
        if (!groups.isEmpty()) {
            IMduPersistence.IFetcher<String> fetcher = p.createKeyFetcher(new IMduLogging() {
                @Override
                public void dbg(String message) {
                }

                @Override
                public void dbg(String message, long value) {
                }
            });
            fetcher.addFetchKeys(groups.keySet().toArray(new String[0]));
            fetcher.fetchRecords((id, rec) -> fetched.put(id, rec));
        }
        List<IRecord> stored = new ArrayList<>();
        for (Map.Entry<Long, IRecord> e : fetched.entrySet()) {
            String key = key(e.getValue(), matchIdx);
            if (!inputIds.contains(e.getKey()) && key != null && groups.containsKey(key)) {
                groups.get(key).add(0, e.getValue());
                stored.add(e.getValue());
            }
        }
        List<IRecord> matched = new ArrayList<>();
        for (Map.Entry<String, List<IRecord>> g : groups.entrySet()) {
            List<IRecord> members = g.getValue();
            long gid = 0;
            for (int pass = 0; pass < 2 && gid == 0; pass++) {
                for (IRecord m : members) {
                    long old = p.getGroupId(m);
                    boolean candidate = pass == 0 ? stored.contains(m) : !p.isRematch(m) || old == p.getId(m);
                    if (old != 0 && (gid == 0 || old < gid) && candidate) {
                        gid = old;
                    }
                }
            }
            if (gid == 0) {
                gid = members.size() == 1 ? p.getNextSingleGroupId() : p.getNextGroupId();
            }
            long first = p.getId(members.get(0));
            for (IRecord m : members) {
                long old = p.getGroupId(m);
                p.setGroupId(m, gid);
                p.setMatchInfo(m, 1.0, first, rule);
                if (!stored.contains(m)) {
                    p.addUpdateKeys(p.getId(m), g.getKey());
                    output.send(m);
                    matched.add(m);
                } else if (old != gid) {
                    output.send(m);
                }
            }
        }
        for (IRecord r : alone) {
            long old = p.getGroupId(r);
            long gid = old != 0 && !p.isRematch(r) ? old : p.getNextSingleGroupId();
            p.setGroupId(r, gid);
            p.setMatchInfo(r, 1.0, p.getId(r), rule);
            output.send(r);
            matched.add(r);
        }
        sendProposals(matched);
    }

    private void sendProposals(List<IRecord> matched) throws Exception {
        if (proposals == null || proposalIdx.length == 0) {
            return;
        }
        Map<String, List<IRecord>> byKey = new LinkedHashMap<>();
        for (IRecord r : matched) {
            String key = key(r, proposalIdx);
            if (key != null) {
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        for (List<IRecord> same : byKey.values()) {
            for (int i = 0; i < same.size(); i++) {
                for (int j = i + 1; j < same.size(); j++) {
                    IRecord a = same.get(i);
                    IRecord b = same.get(j);
                    long ga = persistence.getGroupId(a);
                    long gb = persistence.getGroupId(b);
                    if (ga != gb) {
                        IRecord prop = PROPOSAL_FORMAT.createNewRecord();
                        Object[] values = {persistence.getId(a), persistence.getId(b), ga, gb, 0.5, rule + "_proposal", name, true, false};
                        ColumnInfo[] cols = PROPOSAL_FORMAT.getColumns();
                        for (int c = 0; c < cols.length; c++) {
                            prop.internalSet(c, PlanValues.convert(cols[c].getType().getDataType(), values[c]));
                        }
                        proposals.send(prop);
                    }
                }
            }
        }
    }

    /** The values of the columns as one text, or null when all are empty. */
    private static String key(IRecord rec, int[] idx) {
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        for (int i : idx) {
            Object v = rec.internalGet(i);
            String s = v == null ? "" : v.toString().trim();
            any |= !s.isEmpty();
            sb.append(s.length()).append(':').append(s).append('|');
        }
        return any ? sb.toString() : null;
    }

    @Override
    public synchronized void reset() {
        input.clear();
        if (persistence != null) {
            persistence.reset();
        }
    }

    public IRecordFormat getFormat() {
        return format;
    }
}
