package com.garnolor.nme.util.dq;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.util.Fakes;
import com.garnolor.nme.util.dq.INmeDataQuality.NmeDqSeverity;
import com.garnolor.nme.util.dq.INmeDataQuality.NmeRecordDqMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

class NmeDataQualityTest {

    private static final String MESSAGES = "<messages>"
            + "<message code='E1' column='name' message='Name missing' severity='ERROR'/>"
            + "<message code='W1' column='age' message='Age suspicious'/></messages>";

    @TempDir
    Path dir;

    private static INmeInstanceEntity entity(String name, String... columnNameTypePairs) {
        List<INmeInstanceColumn> cols = new java.util.ArrayList<>();
        for (int i = 0; i < columnNameTypePairs.length; i += 2) {
            cols.add(Fakes.of(INmeInstanceColumn.class, "getName", columnNameTypePairs[i],
                    "getType", EntityColumnType.valueOf(columnNameTypePairs[i + 1])));
        }
        return Fakes.of(INmeInstanceEntity.class, "getName", name, "getColumns", cols);
    }

    private NmeDataQuality load(String xml, INmeInstanceEntity... entities) throws Exception {
        File file = dir.resolve("dq.xml").toFile();
        Files.writeString(file.toPath(), xml);
        Map<String, INmeInstanceEntity> byName = new TreeMap<>();
        for (INmeInstanceEntity e : entities) {
            byName.put(e.getName(), e);
        }
        INmeInstanceModel layer = Fakes.of(INmeInstanceModel.class, "getEntities", List.copyOf(byName.values()),
                "getEntity", (java.util.function.Function<Object[], Object>) args -> byName.get(args[0]));
        INmeConfigContext ctx = Fakes.of(INmeConfigContext.class, "resolveFile", file,
                "createLocalContext", (java.util.function.Function<Object[], Object>) args -> Fakes.context(args[0].toString()));
        return new NmeDataQuality("dq.xml", Fakes.of(INmeDataModel.class, "getInstanceLayer", layer), ctx);
    }

    private static INmeMutableInstanceRecord rec(INmeInstanceEntity entity, Map<String, String> values) {
        return Fakes.of(INmeMutableInstanceRecord.class, "getEntity", entity,
                "getValue", (java.util.function.Function<Object[], Object>) args -> values.get(args[0]));
    }

    @Test
    void turnsCodesIntoMessages() throws Exception {
        INmeInstanceEntity person = entity("person", "name", "STRING", "exp_name", "STRING", "exp_age", "STRING");
        INmeInstanceEntity company = entity("company", "exp_all", "STRING");
        NmeDataQuality dq = load("<dq>" + MESSAGES + "<entityConfigs><entity entity='person'><messages>"
                + "<message code='W1' column='age' message='Age out of range' severity='INFO'/></messages></entity>"
                + "</entityConfigs></dq>", person, company);

        Map<String, NmeRecordDqMessage> found = new TreeMap<>();
        for (NmeRecordDqMessage m : dq.getDqMessages(rec(person, Map.of("exp_name", "E1 X9 E1", "exp_age", "W1")))) {
            found.put(m.getCode(), m);
        }
        assertEquals(2, found.size());
        assertEquals("Name missing", found.get("E1").getMessage());
        assertEquals(NmeDqSeverity.ERROR, found.get("E1").getSeverity());
        assertEquals("Age out of range", found.get("W1").getMessage());
        assertEquals(NmeDqSeverity.INFO, found.get("W1").getSeverity());

        List<NmeRecordDqMessage> other = dq.getDqMessages(rec(company, Map.of("exp_all", "W1")));
        assertEquals("Age suspicious", other.get(0).getMessage());
        assertEquals(NmeDqSeverity.WARNING, other.get(0).getSeverity());
        assertTrue(dq.getDqMessages(rec(company, Map.of())).isEmpty());

        NmeDataQuality bare = load("<dq><entityConfigs><entity entity='company'/></entityConfigs></dq>", person, company);
        assertTrue(bare.getDqMessages(rec(company, Map.of("exp_all", "W1"))).isEmpty());
    }

    @Test
    void rejectsBadFiles() {
        INmeInstanceEntity person = entity("person", "exp_age", "INTEGER");
        NmeConfigException e = assertThrows(NmeConfigException.class, () -> load("<dq>" + MESSAGES + "</dq>", person));
        assertTrue(e.getMessage().contains("exp_age"), e.getMessage());
        e = assertThrows(NmeConfigException.class, () -> load("<dq><messages><m code='E1'/><m code='E1'/></messages></dq>"));
        assertTrue(e.getMessage().contains("Duplicate message with code E1"), e.getMessage());
        assertThrows(NmeConfigException.class, () -> load("<dq>" + MESSAGES
                + "<entityConfigs><entity entity='nobody'/></entityConfigs></dq>"));
    }
}
