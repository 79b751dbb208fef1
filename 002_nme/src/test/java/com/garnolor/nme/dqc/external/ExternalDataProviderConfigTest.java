/*
 * Checks that an external data provider built from a plan configuration returns the plan's output
 * rows as child records, limited in count, together with a total count. The plan has a main
 * input/output pair, where the output reads orders from a CSV file. It also has a "metadata"
 * input/output pair that derives totalCount from count. Parent, child entity, record and
 * transaction are fakes that fix the parent id at 7 and make every child column a string.
 */
package com.garnolor.nme.dqc.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnolor.nme.core.external.INmeExternalDataProvider;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.trans.INmeExternalDataResult;
import com.garnolor.nme.core.model.trans.INmeExternalMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

class ExternalDataProviderConfigTest {

    @TempDir
    File dir;

    @Test
    void givesThePlanOutputAsChildRecordsCutToMaxCountWithThePlansTotal() throws Exception {
        // The data subdirectory must exist before the CSV can be written into it. The plan refers
        // to the file as data/orders.csv, relative to the plan's directory.
        new File(dir, "data").mkdir();
        PlanTestSupport.write(new File(dir, "data"), "orders.csv", "owner,item\n7,pen\n7,ink\n7,pad\n8,cup\n");
        // Main chain: all four order rows flow through the csvReader into 'out'. Metadata chain:
        // totalCount is count * 10.
        PlanTestSupport.write(dir, "ext.xml", "<plan><step id='in' kind='input'><column name='id' type='LONG'/></step>"
                + "<step id='orders' kind='csvReader' file='data/orders.csv'><column name='owner' type='LONG'/><column name='item'/></step>"
                + "<step id='out' kind='output' from='orders'/>"
                + "<step id='metadata.in' kind='input'><column name='count' type='INTEGER'/></step>"
                + "<step id='meta' kind='assign' from='metadata.in'><assign column='totalCount' type='LONG' expression='count * 10'/></step>"
                + "<step id='metadata.out' kind='output' from='meta'/></plan>");
        final INmeMasterEntity[] parent = new INmeMasterEntity[1];
        // The one-element array lets adapt return the parent entity itself.
        parent[0] = PlanTestSupport.fake(INmeMasterEntity.class, "getEntityId", NmeEntityId.create("party", "master", "mv"),
                "adapt", (Function<Object[], Object>) args -> parent[0]);
        // Every child column reports STRING, so the item values come back as strings.
        INmeMasterColumn textColumn = PlanTestSupport.fake(INmeMasterColumn.class, "getType", EntityColumnType.STRING);
        INmeMasterEntity child = PlanTestSupport.fake(INmeMasterEntity.class, "getColumnByName", textColumn);
        // getValue returns 7L for any column name.
        INmeMasterRecord rec = PlanTestSupport.fake(INmeMasterRecord.class, "getValue", 7L);
        INmeMasterAccessor acc = PlanTestSupport.fake(INmeMasterAccessor.class, "findFirst", rec);
        INmeDataModel model = PlanTestSupport.fake(INmeDataModel.class, "createTransaction",
                (Function<Object[], Object>) args -> PlanTestSupport.fake(INmeOnlineTransaction.class, "getMasterAccessor", acc));
        ColumnBean id = new ColumnBean();
        id.setName("id");
        ExternalDataProviderConfig config = new ExternalDataProviderConfig();
        config.setPlanFileName("ext.xml");
        config.setColumns(new ColumnBean[] {id});
        INmeExternalDataProvider.INmeExternalData data = config.create(model, parent[0], child, new PlanTestSupport.Context(dir));

        // The plan yields four order rows, but only the first two in file order come back,
        // matching the second argument 2.
        INmeExternalDataResult result = data.getData(7, 2);
        List<String> items = new ArrayList<>();
        for (INmeExternalMasterRecord r : result.getRecords()) {
            items.add((String) r.getValue("item"));
        }
        assertEquals(Arrays.asList("pen", "ink"), items);
        // 20 means the metadata input got count 2, equal to the second getData argument: 2 * 10 =
        // 20.
        assertEquals(20L, result.getTotalCount());
        assertNull(result.getErrorMessage());
    }
}
