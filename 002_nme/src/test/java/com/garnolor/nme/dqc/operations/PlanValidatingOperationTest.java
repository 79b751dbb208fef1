/*
 * Checks that a plan-driven validating operation runs the plan on the online transaction's
 * temporary master records. The boolean it computes is written into the entity's VALIDATE column
 * on each record. The plan reads id and name and assigns name_ok from a length check. Fake records
 * route setValue into one sorted map keyed "id.column", which the test compares as a string.
 */
package com.garnolor.nme.dqc.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

class PlanValidatingOperationTest {

    @TempDir
    File dir;

    /**
     * getValue answers only for "name"; setValue stores under "<id>.<column>".
     */
    private static INmeMutableMasterRecord master(long id, String name, Map<String, Object> written) {
        return PlanTestSupport.fake(INmeMutableMasterRecord.class, "getId", id,
                "getValue", (Function<Object[], Object>) a -> "name".equals(a[0]) ? name : null,
                "setValue", (Function<Object[], Object>) a -> written.put(id + "." + a[0], a[1]));
    }

    @Test
    void setsTheValidationColumnsOfTheTemporaryMasters() throws Exception {
        PlanTestSupport.write(dir, "validate.xml", "<plan><step id='in' kind='input'><column name='id' type='LONG'/>"
                + "<column name='name'/></step><step id='check' kind='assign' from='in'>"
                + "<assign column='name_ok' type='BOOLEAN' expression='name != null &amp;&amp; size(name) &gt; 2'/></step>"
                + "<step id='out' kind='output' from='check'/></plan>");
        // "name" has MASTER origin, and "name_ok" has VALIDATE origin with BOOLEAN type.
        INmeMasterEntity party = PlanTestSupport.fake(INmeMasterEntity.class, "getColumns", Arrays.asList(
                PlanTestSupport.fake(INmeMasterColumn.class, "getName", "name", "getOrigin", MasterColumnOrigin.MASTER, "getType", EntityColumnType.STRING),
                PlanTestSupport.fake(INmeMasterColumn.class, "getName", "name_ok", "getOrigin", MasterColumnOrigin.VALIDATE, "getType", EntityColumnType.BOOLEAN)));
        PlanValidatingOperation op = new PlanValidatingOperation("validate.xml", party, new PlanTestSupport.Context(dir));
        Map<String, Object> written = new TreeMap<>();
        op.executeReadOnlyOnline(PlanTestSupport.fake(INmeOnlineTransaction.class, "getMasterAccessor",
                PlanTestSupport.fake(INmeMasterAccessor.class, "getTemporaryRecords",
                        Arrays.asList(master(1, "Ann", written), master(2, "Al", written), master(3, null, written)))));
        // Only name_ok is written, once per record. TreeMap orders the keys, so the string is
        // stable.
        assertEquals("{1.name_ok=true, 2.name_ok=false, 3.name_ok=false}", written.toString());
    }
}
