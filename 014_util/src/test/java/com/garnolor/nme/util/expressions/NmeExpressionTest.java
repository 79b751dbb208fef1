package com.garnolor.nme.util.expressions;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.util.Fakes;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class NmeExpressionTest {

    private final INmeConfigContext ctx = Fakes.context("model.xml");

    private final INmeEntityBase person = Fakes.of(INmeEntityBase.class, "getColumns", List.of(
            column("id", EntityColumnType.LONG_INT), column("name", EntityColumnType.STRING),
            column("age", EntityColumnType.INTEGER), column("income", EntityColumnType.FLOAT)));

    private static INmeColumnBase column(String name, EntityColumnType type) {
        return Fakes.of(INmeColumnBase.class, "getName", name, "getType", type);
    }

    private static Map<String, Object> rec(long id, String name, Integer age) {
        Map<String, Object> rec = new HashMap<>();
        rec.put("id", id);
        rec.put("name", name);
        rec.put("age", age);
        rec.put("eng_active", Boolean.TRUE);
        return rec;
    }

    @Test
    void evaluatesOverTheColumnsOfARecord() throws Exception {
        NmeExpression adult = new NmeExpression("AGE >= 18 && eng_active && name != null", person, EntityColumnType.BOOLEAN, ctx);
        NmeExpressionInstance inst = adult.createInstance();
        assertEquals(Boolean.TRUE, inst.evaluate(rec(1, "Ann", 30)));
        assertEquals(Boolean.FALSE, inst.evaluate(rec(2, "Bob", 12)));
        assertEquals(Set.of("age", "eng_active", "name"), adult.getUsedColumns((String) null));
        assertEquals(Set.of("age", "name"), Set.copyOf(adult.getUsedDataColumns(0)));

        assertEquals(43L, new NmeExpression("id * 2 + 1", person, EntityColumnType.LONG_INT, ctx).createInstance()
                .evaluate(rec(21, "Ann", 30)));
        assertEquals(new BigDecimal("15.5"), new NmeExpression("age / 2.0", person, EntityColumnType.FLOAT, ctx)
                .createInstance().evaluate(rec(1, "Ann", 31)));
    }

    @Test
    void comparesNamedSources() throws Exception {
        NmeExpression changed = new NmeExpression("new.name != current.name || new.age > current.age",
                new INmeEntityBase[] {person, person}, new String[] {"current", "new"}, EntityColumnType.BOOLEAN, ctx);
        NmeExpressionInstance inst = changed.createInstance();
        assertEquals(Boolean.FALSE, inst.evaluate(rec(1, "Ann", 30), rec(1, "Ann", 30)));
        assertEquals(Boolean.TRUE, inst.evaluate(rec(1, "Ann", 30), rec(1, "Ann", 31)));
        assertEquals(Set.of("name", "age"), changed.getUsedColumns("new"));
        assertThrows(IllegalArgumentException.class, () -> inst.evaluate(rec(1, "Ann", 30)));
        assertThrows(IllegalStateException.class, () -> changed.getUsedColumns("old"));
    }

    @Test
    void rejectsUnknownColumnsAndWrongTypes() {
        NmeConfigException unknown = assertThrows(NmeConfigException.class,
                () -> new NmeExpression("salary > 10", person, EntityColumnType.BOOLEAN, ctx));
        assertTrue(unknown.getMessage().contains("salary"), unknown.getMessage());
        assertThrows(NmeConfigException.class, () -> new NmeExpression("name + 'x'", person, EntityColumnType.BOOLEAN, ctx));
        assertThrows(NmeConfigException.class, () -> new NmeExpression("age >", person, EntityColumnType.BOOLEAN, ctx));
    }

    @Test
    void givesNoConvertorForAnExpressionTypeThatDiffersFromTheColumnType() {
        RuntimeDataType integer = RuntimeDataType.valueOf(DataTypeEnum.INTEGER);
        assertNull(EntityTypeObjectFormat.getConvertor(integer, EntityColumnType.LONG_INT));
        assertNull(EntityTypeObjectFormat.getConvertor(integer, EntityColumnType.STRING));
    }
}
