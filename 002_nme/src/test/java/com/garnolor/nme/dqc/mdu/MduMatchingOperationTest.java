/*
 * Exercises the instance and master matching operations against fakes: a plan XML written to a
 * temporary directory declares the input columns and a matching step, an operation is built from
 * it, and it runs on a fake online transaction whose temporary records report their writes into a
 * map. Stored data comes from a fake table accessor that resolves a match key to an instance id
 * and that id to a stored row. A record whose key is found is expected to get the stored master
 * id, and a record whose key is not found is expected to get 0. A third test checks that the
 * creation action of a master MATCH column is the action named after that origin.
 */
package com.garnolor.nme.dqc.mdu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMatchProposalAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class MduMatchingOperationTest {

    /**
     * Fresh directory for each test; the plan files are written here, and the Context handed to
     * the operations is built on it.
     */
    @TempDir
    File dir;

    /**
     * Fakes an instance column answering only its name, origin and type; the fake helper takes
     * method names paired with the values they return.
     */
    private static INmeInstanceColumn column(String name, InstanceColumnOrigin origin, EntityColumnType type) {
        return PlanTestSupport.fake(INmeInstanceColumn.class, "getName", name, "getOrigin", origin, "getType", type);
    }

    /**
     * Fakes a crm-origin temporary record: getValue gives the name for cio_name, the city for
     * cio_city and null otherwise. setValue stores each write in written under "id.column", so
     * record 1 writing master_id lands at "1.master_id".
     */
    private static INmeMutableInstanceRecord party(long id, String name, String city, Map<String, Object> written) {
        INmeOriginId origin = PlanTestSupport.fake(INmeOriginId.class, "getName", "crm",
                "getSystem", PlanTestSupport.fake(INmeSourceSystem.class, "getName", "crm"));
        return PlanTestSupport.fake(INmeMutableInstanceRecord.class, "getId", id, "getOriginId", origin,
                "getValue", (Function<Object[], Object>) a -> "cio_name".equals(a[0]) ? name : "cio_city".equals(a[0]) ? city : null,
                "setValue", (Function<Object[], Object>) a -> written.put(id + "." + a[0], a[1]));
    }

    /** An in-list answering the requests found in the table. */
    private static <T> INmeUnorderedInList<T> inList(Map<Object, T> table) {
        // Each addRequest whose key is in the table appends that row to matched, and unknown keys
        // are dropped, so getMatched holds only hits in request order. getRequestCount reports the
        // table's size, not how many requests were added.
        List<T> matched = new ArrayList<>();
        return PlanTestSupport.fake(INmeUnorderedInList.class, "addRequest", (Function<Object[], Object>) a -> {
            if (table.containsKey(a[0])) {
                matched.add(table.get(a[0]));
            }
            return null;
        }, "getMatched", matched, "getRequestCount", (Function<Object[], Object>) a -> (long) table.size());
    }

    /**
     * Matching named k, with the result column names the plans declare; proposals decides whether
     * the operation also emits match proposals.
     */
    private static INmeMatchingOperation.INmeMatchingColumns matching(boolean proposals) {
        return PlanTestSupport.fake(INmeMatchingOperation.INmeMatchingColumns.class,
                "getName", "k", "getMasterIdColumn", "master_id", "getMatchRuleNameColumn", "match_rule_name",
                "getMatchQualityColumn", "match_quality", "getMatchRelatedIdColumn", "match_related_id", "isProposals", proposals);
    }

    /** Tables holding instance 100 of master 50 named ANN in PRAGUE, found by the given match key. */
    private static INmeTableAccessor storedAnn(String key) {
        // Stored row of instance 100 under master 50, the master id that matched records are
        // expected to receive.
        Map<String, Object> stored = new HashMap<>();
        stored.put("id", 100L);
        stored.put("master_id", 50L);
        stored.put("cio_name", "ANN");
        stored.put("cio_city", "PRAGUE");
        // Maps the match key to a table record whose value is the instance id 100.
        Map<Object, INmeTableRecord> keys = new HashMap<>();
        keys.put(key, PlanTestSupport.fake(INmeTableRecord.class, "getValue", 100L));
        // A two-argument call gets the key lookup and any other call gets the lookup by instance
        // id, so a match resolves in two steps: key to 100, then 100 to the stored row.
        return PlanTestSupport.fake(INmeTableAccessor.class, "createUnorderedInList",
                (Function<Object[], Object>) a -> a.length == 2 ? inList(keys) : inList(Collections.<Object, Object>singletonMap(100L, stored)));
    }

    /**
     * Runs instance matching with proposals on two temporary records that share a name but differ
     * in city.
     */
    @Test
    void matchesTemporaryRecordsToStoredOnesAndProposesSameNames() throws Exception {
        // The matching step keys on cio_name and cio_city, and its proposal column cio_name adds a
        // second output, match.proposals, which is routed to its own output step.
        PlanTestSupport.write(dir, "match.xml", "<plan><step id='in' kind='input'><column name='id' type='LONG'/>"
                + "<column name='cio_name'/><column name='cio_city'/><column name='master_id' type='LONG'/>"
                + "<column name='match_rule_name'/><column name='match_quality' type='FLOAT'/><column name='match_related_id' type='LONG'/></step>"
                + "<step id='match' kind='matching' from='in' name='k' rule='name_city'><matchColumn name='cio_name'/>"
                + "<matchColumn name='cio_city'/><proposalColumn name='cio_name'/></step>"
                + "<step id='out' kind='output' from='match'/><step id='out_proposals' kind='output' from='match.proposals'/></plan>");
        // LinkedHashMap keeps the declared column order for getColumns.
        Map<String, INmeInstanceColumn> cols = new LinkedHashMap<>();
        cols.put("cio_name", column("cio_name", InstanceColumnOrigin.CLEAN, EntityColumnType.STRING));
        cols.put("cio_city", column("cio_city", InstanceColumnOrigin.CLEAN, EntityColumnType.STRING));
        cols.put("master_id", column("master_id", InstanceColumnOrigin.MATCH, EntityColumnType.LONG_INT));
        INmeMatchingOperation.INmeMatchingColumns matching = matching(true);
        INmeInstanceEntity party = PlanTestSupport.fake(INmeInstanceEntity.class, "getName", "party", "getColumns", cols.values(),
                "getColumnByName", (Function<Object[], Object>) a -> cols.get(a[0]), "getOverrideColumns", Collections.emptyList(),
                "getMatchings", new INmeMatchingOperation.INmeMatchingColumns[] {matching}, "getMasterEntity", Collections.emptyList());
        // The anonymous subclass sets the plan file in its initializer, before createAction runs;
        // the test relies on createAction returning an MduMatchingOperation for this plan.
        MduMatchingOperation op = (MduMatchingOperation) new MduMatchingPlan() {
            {
                setPlanFileName("match.xml");
            }
        }.createAction(party, new PlanTestSupport.Context(dir));

        // Each match value follows its length and a colon and ends with a bar: ANN has 3
        // characters and PRAGUE 6, giving 3:ANN|6:PRAGUE|. The fake answers only this exact key.
        INmeTableAccessor table = storedAnn("3:ANN|6:PRAGUE|");
        List<Map<String, Object>> proposals = new ArrayList<>();
        Map<String, Object> written = new HashMap<>();
        // getAttribute returns the same master entity whatever attribute is asked for, and that
        // entity names master_id as the grouping column. Each created proposal is kept in
        // proposals as its value map.
        INmeOnlineTransaction trans = PlanTestSupport.fake(INmeOnlineTransaction.class,
                "getAttribute", PlanTestSupport.fake(INmeMasterEntity.class, "getConsolidation", PlanTestSupport.fake(
                        INmeMasterEntity.INmeMasterConsolidation.class, "getGroupingColumn", "master_id")),
                "getInstanceAccessor", PlanTestSupport.fake(INmeInstanceAccessor.class, "getTemporaryRecords",
                        Arrays.asList(party(1, "ANN", "PRAGUE", written), party(2, "ANN", "BRNO", written))),
                "getPersistenceTransaction", PlanTestSupport.fake(INmePersistentTransaction.class, "getTableAccessor", table),
                "getMatchProposalAccessor", PlanTestSupport.fake(INmeMatchProposalAccessor.class, "createTemporaryRecord",
                        (Function<Object[], Object>) a -> proposals.add((Map<String, Object>) a[0])));
        op.executeReadOnlyOnline(trans);

        // Record 1 (ANN, PRAGUE) has its key found and takes master 50 from the stored row. Record
        // 2 (ANN, BRNO) has no stored key and is written 0 rather than left unset.
        assertEquals(50L, written.get("1.master_id"));
        assertEquals(0L, written.get("2.master_id"));
        // Exactly one proposal, pointing at master 50 with quality 0.5; the quality is compared as
        // a BigDecimal, so equals also checks the scale.
        assertEquals(1, proposals.size());
        assertEquals(50L, proposals.get(0).get("master_id"));
        assertEquals(new BigDecimal("0.5"), proposals.get(0).get("match_quality"));
    }

    /**
     * Runs master-level matching on two temporary masters keyed on cio_name alone, without
     * proposals.
     */
    @Test
    void matchesTemporaryMastersToTheStoredGroupOfTheirName() throws Exception {
        PlanTestSupport.write(dir, "master_match.xml", "<plan><step id='in' kind='input'><column name='id' type='LONG'/>"
                + "<column name='cio_name'/><column name='master_id' type='LONG'/><column name='match_rule_name'/>"
                + "<column name='match_quality' type='FLOAT'/><column name='match_related_id' type='LONG'/></step>"
                + "<step id='match' kind='matching' from='in' name='k'><matchColumn name='cio_name'/></step>"
                + "<step id='out' kind='output' from='match'/></plan>");
        INmeInstanceColumn name = column("cio_name", InstanceColumnOrigin.CLEAN, EntityColumnType.STRING);
        INmeMatchingOperation.INmeMatchingColumns matching = matching(false);
        INmeInstanceColumn mid = column("master_id", InstanceColumnOrigin.MATCH, EntityColumnType.LONG_INT);
        // getColumnByName resolves only cio_name and master_id; any other name yields null.
        INmeInstanceEntity party = PlanTestSupport.fake(INmeInstanceEntity.class, "getColumnByName",
                (Function<Object[], Object>) a -> "cio_name".equals(a[0]) ? name : "master_id".equals(a[0]) ? mid : null,
                "getMatchings", new INmeMatchingOperation.INmeMatchingColumns[] {matching}, "getMasterEntity", Collections.emptyList());
        // The consolidation ties the master to the party instance entity and its matching.
        // Authoring's getMatchingColumn reads the column named by its first argument from the
        // master record passed as its second.
        INmeMasterEntity master = PlanTestSupport.fake(INmeMasterEntity.class,
                "getConsolidation", PlanTestSupport.fake(INmeMasterEntity.INmeMasterConsolidation.class,
                        "getCorrespondingInstanceEntity", party, "getMatching", matching, "getGroupingColumn", "master_id"),
                "getAuthoring", PlanTestSupport.fake(INmeMasterEntity.INmeMasterAuthoring.class, "getMatchingColumn",
                        (Function<Object[], Object>) a -> ((INmeMutableMasterRecord) a[1]).getValue((String) a[0])));
        // Built directly from the plan file name, the master and the context, not through a plan's
        // createAction.
        MduMasterMatchingOperation op = new MduMasterMatchingOperation("master_match.xml", master, new PlanTestSupport.Context(dir));

        // Only the one-column key 3:ANN| resolves, to instance 100 of master 50.
        INmeTableAccessor table = storedAnn("3:ANN|");
        Map<String, Object> written = new HashMap<>();
        List<INmeMutableMasterRecord> temporary = new ArrayList<>();
        // Masters 1 and 2 are named ANN and BOB; recId is the final copy of the loop variable that
        // the lambdas capture.
        for (long id = 1; id <= 2; id++) {
            final long recId = id;
            temporary.add(PlanTestSupport.fake(INmeMutableMasterRecord.class, "getId", id,
                    "getValue", (Function<Object[], Object>) a -> "cio_name".equals(a[0]) ? (recId == 1 ? "ANN" : "BOB") : null,
                    "setValue", (Function<Object[], Object>) a -> written.put(recId + "." + a[0], a[1])));
        }
        // Only the master accessor and the table accessor are faked on this transaction.
        op.executeReadOnlyOnline(PlanTestSupport.fake(INmeOnlineTransaction.class,
                "getMasterAccessor", PlanTestSupport.fake(INmeMasterAccessor.class, "getTemporaryRecords", temporary),
                "getPersistenceTransaction", PlanTestSupport.fake(INmePersistentTransaction.class, "getTableAccessor", table)));

        // ANN finds the stored group and takes master 50; BOB finds nothing and gets 0.
        assertEquals(50L, written.get("1.master_id"));
        assertEquals(0L, written.get("2.master_id"));
    }

    /**
     * Compares action names only, so no operation is built.
     */
    @Test
    void theMatchColumnOfAMasterIsCreatedByTheMasterMatchingAction() {
        INmeMasterEntity party = PlanTestSupport.fake(INmeMasterEntity.class, "getName", "party",
                "getView", PlanTestSupport.fake(INmeMasterView.class, "getName", "masters"));
        // A master column of MATCH origin; the expected action is the one named after that origin.
        INmeMasterColumn duplicateId = PlanTestSupport.fake(INmeMasterColumn.class, "getName", "duplicate_id", "getOrigin", MasterColumnOrigin.MATCH);
        // the name MduMasterMatchingOperation provides
        assertEquals(NmeActionUtil.getNamedAction(party, MasterColumnOrigin.MATCH.name()), NmeActionUtil.getColumnCreationAction(party, duplicateId));
    }
}
