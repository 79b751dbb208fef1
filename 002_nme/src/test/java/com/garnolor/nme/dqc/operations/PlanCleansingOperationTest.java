/*
 * Checks a plan-driven cleansing operation that runs on the online transaction's temporary
 * instance records. It builds a plan around the given assign elements, feeds the records in as
 * rows of id, eng_origin and name, and writes the output back into the entity's CLEAN column. A
 * second test shows that an output row whose id matches no input record makes the operation fail,
 * and that the message contains the unknown id.
 */
package com.garnolor.nme.dqc.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.NmeExecutionException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class PlanCleansingOperationTest {

    @TempDir
    File dir;

    /**
     * Every column made here is typed STRING, whatever its origin.
     */
    private static INmeInstanceColumn column(String name, InstanceColumnOrigin origin) {
        return PlanTestSupport.fake(INmeInstanceColumn.class, "getName", name, "getOrigin", origin, "getType", EntityColumnType.STRING);
    }

    /**
     * getValue answers only for "name"; setValue stores under "<id>.<column>" in the shared map.
     */
    private static INmeMutableInstanceRecord record(long id, String name, Map<String, Object> written) {
        INmeOriginId origin = PlanTestSupport.fake(INmeOriginId.class, "getName", "crm",
                "getSystem", PlanTestSupport.fake(INmeSourceSystem.class, "getName", "crm"));
        return PlanTestSupport.fake(INmeMutableInstanceRecord.class, "getId", id, "getOriginId", origin,
                "getValue", (Function<Object[], Object>) a -> "name".equals(a[0]) ? name : null,
                "setValue", (Function<Object[], Object>) a -> written.put(id + "." + a[0], a[1]));
    }

    /**
     * The records never return eng_origin from getValue. In the first test it still arrives as
     * "crm", the name of both the origin and its system.
     */
    private PlanCleansingOperation operation(String assign) throws Exception {
        PlanTestSupport.write(dir, "clean.xml", "<plan><step id='in' kind='input'>"
                + "<column name='id' type='LONG'/><column name='eng_origin'/><column name='name'/></step>"
                + "<step id='calc' kind='assign' from='in'>" + assign + "</step>"
                + "<step id='out' kind='output' from='calc'/></plan>");
        // The entity's columns are "name" with SOURCE origin and "name_clean" with CLEAN origin.
        // Only "name_clean" is ever written back.
        INmeInstanceEntity entity = PlanTestSupport.fake(INmeInstanceEntity.class, "getName", "party",
                "getColumns", Arrays.asList(column("name", InstanceColumnOrigin.SOURCE), column("name_clean", InstanceColumnOrigin.CLEAN)));
        return new PlanCleansingOperation("clean.xml", entity, new PlanTestSupport.Context(dir));
    }

    private static INmeOnlineTransaction transaction(List<INmeMutableInstanceRecord> records) {
        return PlanTestSupport.fake(INmeOnlineTransaction.class, "getInstanceAccessor",
                PlanTestSupport.fake(INmeInstanceAccessor.class, "getTemporaryRecords", records));
    }

    @Test
    void cleansesTheTemporaryRecordsOnline() throws Exception {
        // " ann " is trimmed to "ann", uppercased to "ANN" and prefixed, giving "crm:ANN".
        PlanCleansingOperation op = operation("<assign column='name_clean' expression=\"eng_origin + ':' + name.trim().toUpperCase()\"/>");
        Map<String, Object> written = new HashMap<>();
        op.executeReadOnlyOnline(transaction(Arrays.asList(record(1, " ann ", written), record(2, "Bob", written))));
        Map<String, Object> expected = new HashMap<>();
        expected.put("1.name_clean", "crm:ANN");
        expected.put("2.name_clean", "crm:BOB");
        assertEquals(expected, written);
    }

    @Test
    void failsWhenAnOutputRecordIsNotAnInput() throws Exception {
        // Adding 100 turns the input id 1 into 101, so the output row no longer matches any input
        // record.
        PlanCleansingOperation op = operation("<assign column='id' type='LONG' expression='id + 100'/>"
                + "<assign column='name_clean' expression='name'/>");
        NmeExecutionException e = assertThrows(NmeExecutionException.class,
                () -> op.executeReadOnlyOnline(transaction(Arrays.asList(record(1, "ann", new HashMap<>())))));
        // The error message has to name the unmatched id 101.
        assertTrue(e.getMessage().contains("101"), e.getMessage());
    }
}
