package com.garnolor.nme.util.templates;

import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.util.Fakes;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TemplateEvaluatorTest {

    @Test
    void replacesVariablesAndDefaults() throws Exception {
        TemplateEvaluator te = new TemplateEvaluator("Hi ${name}, ${greeting|welcome}${}!", Fakes.context("t.xml"));
        assertFalse(te.isConstant());
        assertEquals("Hi Ann, welcome${!", te.evaluate(Map.of("name", "Ann")));
        assertEquals("Hi Bob, hello${!", te.evaluate(Map.of("name", "Bob", "greeting", "hello")));
    }

    @Test
    void missingValuesAndBadSyntax() throws Exception {
        assertThrows(NmeExecutionException.class,
                () -> new TemplateEvaluator("${name}", Fakes.context("t.xml")).evaluate(Collections.emptyMap()));
        assertEquals("[]", new TemplateEvaluator("[${name}]", Fakes.context("t.xml"), false).evaluate(Collections.emptyMap()));
        assertTrue(new TemplateEvaluator("plain", Fakes.context("t.xml")).isConstant());
        assertThrows(NmeConfigException.class, () -> new TemplateEvaluator("a ${open", Fakes.context("t.xml")));
    }
}
