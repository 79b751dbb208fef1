/*
 * Checks that a custom action built from a plan-file configuration does three things: it reads the
 * configured column from the record the accessor finds, runs the plan over it, and reports the
 * plan's output as the action's message. The data model, transaction, accessor, record and entity
 * are all fakes, so the lookup path is fixed. The action is executed twice to show it can be
 * reused.
 */
package com.garnolor.nme.dqc.customaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.customaction.INmeCustomActions;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.dqc.PlanTestSupport;
import com.garnolor.nme.dqc.external.ColumnBean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.function.Function;

class PlanCustomActionConfigTest {

    @TempDir
    File dir;

    @Test
    void runsThePlanOnTheRecordAndReportsItsOutput() throws Exception {
        PlanTestSupport.write(dir, "action.xml", "<plan><step id='in' kind='input'><column name='name'/></step>"
                + "<step id='calc' kind='assign' from='in'><assign column='message' expression=\"'Hello ' + name\"/></step>"
                + "<step id='out' kind='output' from='calc'/></plan>");
        // The one-element array lets the entity's adapt lambda return the entity itself, even
        // though the fake is built before the variable is assigned.
        final INmeInstanceEntity[] entity = new INmeInstanceEntity[1];
        entity[0] = PlanTestSupport.fake(INmeInstanceEntity.class, "getEntityId", NmeEntityId.create("party", "instance"),
                "adapt", (Function<Object[], Object>) args -> entity[0]);
        // getValue returns "Ann" only for the "name" column and null for every other column.
        INmeInstanceRecord rec = PlanTestSupport.fake(INmeInstanceRecord.class,
                "getValue", (Function<Object[], Object>) args -> "name".equals(args[0]) ? "Ann" : null);
        // findFirst always returns the same record, whatever the arguments.
        INmeInstanceAccessor acc = PlanTestSupport.fake(INmeInstanceAccessor.class, "findFirst", rec);
        INmeDataModel model = PlanTestSupport.fake(INmeDataModel.class, "createTransaction",
                (Function<Object[], Object>) args -> PlanTestSupport.fake(INmeOnlineTransaction.class, "getInstanceAccessor", acc));
        ColumnBean column = new ColumnBean();
        column.setName("name");
        PlanCustomActionConfig config = new PlanCustomActionConfig();
        config.setName("greet");
        config.setPlanFileName("action.xml");
        // The configured column "name" matches the plan's single input column.
        config.setColumns(new ColumnBean[] {column});
        INmeCustomActions.INmeCustomAction action = config.create(model, entity[0], new PlanTestSupport.Context(dir));

        // The result comes from the plan's assigned "message" column: 'Hello ' + "Ann" gives
        // "Hello Ann".
        INmeCustomActions.INmeCustomActionResult result = action.execute(7);
        assertEquals("Hello Ann", result.getMessage());
        assertNull(result.getErrorMessage());
        // A second execution with another argument gives the same message, because the fake
        // accessor returns the same record again.
        assertEquals("Hello Ann", action.execute(8).getMessage());
    }
}
