/*
 * Runs WorkflowEngine.validate on batch load and export tasks over a fresh ServiceRegistry and
 * turns each reported message into the string "severity key elementId" for comparison. When an
 * engine is asked for, a proxy that throws on every call is registered, so each case passes only
 * if validation never calls the engine.
 */
package com.garnolor.nme.ext.workflow;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.runtime.WorkflowEngine;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.nme.core.INmeEngine;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Validation of the batch workflow tasks, as the workflow engine runs it before the engine is asked anything.
 */
class RunNmeBatchValidationTest {

    /** An engine that must not be asked: validation of these cases ends before any lookup. */
    private static INmeEngine untouchedEngine() {
        // Every call on a java.lang.reflect.Proxy goes to the handler, toString and equals
        // included, so any use of this engine throws.
        return (INmeEngine) Proxy.newProxyInstance(RunNmeBatchValidationTest.class.getClassLoader(), new Class<?>[] { INmeEngine.class },
            (proxy, method, args) -> {
                throw new AssertionError("engine asked: " + method.getName());
            });
    }

    private static List<String> validate(IEwfTaskExecutableConfig task, boolean withEngine) {
        ServiceRegistry services = new ServiceRegistry();
        if (withEngine) {
            services.registerService(INmeEngine.class, untouchedEngine());
        }
        ModelMessages messages = new WorkflowEngine(services).validate(task);
        List<String> ret = new ArrayList<>();
        for (ModelMessage m : messages.getMessages()) {
            // Gives strings such as "ERROR validation.required /task/operationName".
            ret.add(m.getSeverity() + " " + m.getKey() + " " + m.getModelElementId());
        }
        return ret;
    }

    @Test
    void missingOperationNameIsReported() {
        RunNmeBatchLoad load = new RunNmeBatchLoad();
        RunNmeBatchExport export = new RunNmeBatchExport();
        assertEquals(List.of("ERROR validation.required /task/operationName"), validate(load, true));
        assertEquals(List.of("ERROR validation.required /task/operationName"), validate(export, true));

        // without an engine only that is reported
        load.setOperationName("");
        assertEquals(List.of("ERROR nme.ext.engineNotFound /task"), validate(load, false));
    }

    @Test
    void expressionNamesAreCheckedOnlyWhenRun() {
        RunNmeBatchLoad load = new RunNmeBatchLoad();
        load.setOperationName("load_${country}");
        // A name with an expression is only syntax-checked: the empty list shows that no lookup
        // against the engine was tried.
        assertEquals(List.of(), validate(load, true));

        RunNmeBatchExport export = new RunNmeBatchExport();
        export.setOperationName("export_${country");
        // The closing brace is missing, so the expression is rejected as invalid syntax before any
        // name is looked up.
        assertEquals(List.of("ERROR wf.validation.invalidSemiExpression /task/operationName"), validate(export, true));
    }
}
