/*
 * Checks that a plan-driven merging operation combines temporary party instance records into a
 * single master record. The plan groups the rows by master_id, takes a name and concatenates the
 * streets, then sets id from master_id. Every value the operation sets on the temporary master
 * record, obtained from the master accessor, is captured in a sorted map and compared with the
 * expected values.
 */
package com.garnolor.nme.dqc.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

class PlanMergingOperationTest {

    @TempDir
    File dir;

    /**
     * The values are name/value pairs in alternating order. An odd count makes values[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static INmeMutableInstanceRecord party(long id, Object... values) {
        Map<String, Object> v = new HashMap<>();
        // getValue returns null for any column that is not among the pairs.
        for (int i = 0; i < values.length; i += 2) {
            v.put((String) values[i], values[i + 1]);
        }
        INmeOriginId origin = PlanTestSupport.fake(INmeOriginId.class, "getName", "crm",
                "getSystem", PlanTestSupport.fake(INmeSourceSystem.class, "getName", "crm"));
        return PlanTestSupport.fake(INmeMutableInstanceRecord.class, "getId", id, "getOriginId", origin,
                "getValue", (Function<Object[], Object>) a -> v.get(a[0]));
    }

    @Test
    void mergesTheTemporaryPartiesIntoOneMasterRecord() throws Exception {
        // Within a master_id group, "name" comes from cio_name with no function, while "streets"
        // joins the cio_streets values with the concat function.
        PlanTestSupport.write(dir, "merge.xml", "<plan><step id='in' kind='input'><column name='id' type='LONG'/>"
                + "<column name='master_id' type='LONG'/><column name='cio_name'/><column name='cio_streets'/></step>"
                + "<step id='merge' kind='group' from='in' by='master_id'><value column='name' from='cio_name'/>"
                + "<value column='streets' from='cio_streets' function='concat'/></step>"
                + "<step id='ids' kind='assign' from='merge'><assign column='id' type='LONG' expression='master_id'/></step>"
                + "<step id='out' kind='output' from='ids'/></plan>");
        // Instance columns: master_id has MATCH origin, cio_name has CLEAN origin and cio_streets
        // has COPY_CLEAN origin.
        INmeInstanceEntity parties = PlanTestSupport.fake(INmeInstanceEntity.class, "getColumns", Arrays.asList(
                PlanTestSupport.fake(INmeInstanceColumn.class, "getName", "master_id", "getOrigin", InstanceColumnOrigin.MATCH),
                PlanTestSupport.fake(INmeInstanceColumn.class, "getName", "cio_name", "getOrigin", InstanceColumnOrigin.CLEAN),
                PlanTestSupport.fake(INmeInstanceColumn.class, "getName", "cio_streets", "getOrigin", InstanceColumnOrigin.COPY_CLEAN)));
        // Both master columns have MASTER origin and STRING type, and they are the columns
        // expected back.
        INmeMasterEntity master = PlanTestSupport.fake(INmeMasterEntity.class, "getColumns", Arrays.asList(
                PlanTestSupport.fake(INmeMasterColumn.class, "getName", "name", "getOrigin", MasterColumnOrigin.MASTER, "getType", EntityColumnType.STRING),
                PlanTestSupport.fake(INmeMasterColumn.class, "getName", "streets", "getOrigin", MasterColumnOrigin.MASTER, "getType", EntityColumnType.STRING)));
        // The second argument names the same column the plan groups by.
        PlanMergingOperation op = new PlanMergingOperation("merge.xml", "master_id", false, null, master, parties,
                new PlanTestSupport.Context(dir));
        Map<String, Object> written = new TreeMap<>();
        INmeMutableMasterRecord temporary = PlanTestSupport.fake(INmeMutableMasterRecord.class,
                "setValue", (Function<Object[], Object>) a -> written.put((String) a[0], a[1]));
        INmeOnlineTransaction trans = PlanTestSupport.fake(INmeOnlineTransaction.class,
                "getInstanceAccessor", PlanTestSupport.fake(INmeInstanceAccessor.class, "getTemporaryRecords", Arrays.asList(
                        party(1, "master_id", 9L, "cio_name", "ANN", "cio_streets", "a st"),
                        party(2, "master_id", 9L, "cio_streets", "b st"))),
                "getMasterAccessor", PlanTestSupport.fake(INmeMasterAccessor.class, "createTemporaryRecord", temporary));
        op.executeReadOnlyOnline(trans);
        Map<String, Object> expected = new TreeMap<>();
        expected.put("name", "ANN");
        expected.put("streets", "a st; b st");
        // Only name and streets are written; the id set by the assign step is not among the
        // captured values.
        assertEquals(expected, written);
    }
}
