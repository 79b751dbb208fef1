/*
 * Checks that a plan-driven aggregating operation computes a group aggregate and writes it back.
 * The plan counts members per master_id over the temporary records together with the stored
 * members of their groups. The computed group_size is written only onto the temporary records.
 * Fake records route every setValue into one shared map keyed "id.column", which the test then
 * compares.
 */
package com.garnolor.nme.dqc.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

class PlanAggregatingOperationTest {

    @TempDir
    File dir;

    /**
     * Each fake record has origin "crm" and answers getValue only for "master_id"; other columns
     * return null. setValue stores under "<id>.<column>".
     */
    private static INmeMutableInstanceRecord party(long id, long masterId, Map<String, Object> written) {
        INmeOriginId origin = PlanTestSupport.fake(INmeOriginId.class, "getName", "crm",
                "getSystem", PlanTestSupport.fake(INmeSourceSystem.class, "getName", "crm"));
        return PlanTestSupport.fake(INmeMutableInstanceRecord.class, "getId", id, "getOriginId", origin,
                "getValue", (Function<Object[], Object>) a -> "master_id".equals(a[0]) ? (Object) masterId : null,
                "setValue", (Function<Object[], Object>) a -> written.put(id + "." + a[0], a[1]));
    }

    @Test
    void aggregatesTheTemporaryRecordsWithTheStoredMembersOfTheirGroups() throws Exception {
        PlanTestSupport.write(dir, "aggregate.xml", "<plan><step id='in' kind='input'><column name='id' type='LONG'/>"
                + "<column name='master_id' type='LONG'/></step>"
                + "<step id='size' kind='group' from='in' by='master_id' each='true'>"
                + "<value column='group_size' from='id' function='count' type='INTEGER'/></step>"
                + "<step id='out' kind='output' from='size'/></plan>");
        INmeInstanceEntity parties = PlanTestSupport.fake(INmeInstanceEntity.class, "getColumns", Arrays.asList(
                PlanTestSupport.fake(INmeInstanceColumn.class, "getName", "master_id", "getOrigin", InstanceColumnOrigin.MATCH),
                PlanTestSupport.fake(INmeInstanceColumn.class, "getName", "group_size", "getOrigin", InstanceColumnOrigin.AGGREGATE,
                        "getType", EntityColumnType.INTEGER)));
        PlanAggregatingOperation op = new PlanAggregatingOperation("aggregate.xml", parties, "master_id", new PlanTestSupport.Context(dir));
        Map<String, Object> written = new TreeMap<>();
        // The temporary records are 1 (group 9) and 2 (group 8). The stored members are 1, 3 and
        // 4, all in group 9. Record 1 appears in both lists, yet group 9 counts 3, not 4.
        INmeInstanceAccessor acc = PlanTestSupport.fake(INmeInstanceAccessor.class,
                "getTemporaryRecords", Arrays.asList(party(1, 9, written), party(2, 8, written)),
                "findInstanceRecords", Arrays.asList(party(1, 9, written), party(3, 9, written), party(4, 9, written)));
        op.executeReadOnlyOnline(PlanTestSupport.fake(INmeOnlineTransaction.class, "getInstanceAccessor", acc,
                "getAttribute", "match_id"));
        // Only the temporary records 1 and 2 are written; the stored records 3 and 4 are not.
        // TreeMap sorts the keys, so toString is stable.
        assertEquals("{1.group_size=3, 2.group_size=1}", written.toString());
    }
}
