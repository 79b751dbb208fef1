/*
 * Prepares a data plan once at configuration time, so that executors can be created from it later
 * with run-time values. The constructor compiles the parameter and path-variable expressions into
 * TemplateEvaluators and resolves the plan file. It then builds the model with placeholder values
 * and records the ids of its input and output steps. createExecutor evaluates the same templates
 * against the given parameters and builds a new PlanExecutor from the results. The object
 * registers itself for disposal with a context local to the plan file.
 */
package com.garnolor.nme.internal.dqc;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.util.templates.TemplateEvaluator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OnDemandPlanExecutor implements IDisposableHandler {
    private final File planFile;
    private final INmeConfigContext ctx;
    private final int parallelism;
    /**
     * Maps each parameter name to its compiled expression; computeAdditionalParams evaluates these
     * against the caller's parameters.
     */
    private final Map<String, TemplateEvaluator> parameterDefs;
    /**
     * Maps each path variable name to its compiled expression; every result becomes a normalized
     * File.
     */
    private final Map<String, TemplateEvaluator> pathVarDefs;
    /**
     * Holds the ids of steps whose class is exactly InputStep; subclasses are not counted.
     */
    private final Set<String> inputNames;
    private final Set<String> outputNames;

    /**
     * Create a trivial on-demand executor wrapper for the plan. This allows an instance of the plan to be
     * created later, as needed.
     *
     * @param planFileName plan to be evaluated
     * @param params definitions of the plan parameters
     * @param ctx configuration context
     * @param parallelism number of parallel threads
     * @param pathVarDefs definitions of the path variables
     */
    public OnDemandPlanExecutor(String planFileName, Map<String, String> params, INmeConfigContext ctx, int parallelism, Map<String, String> pathVarDefs) throws NmeConfigException {
        this.parameterDefs = new HashMap<>();
        this.pathVarDefs = new HashMap<>();
        this.parallelism = parallelism;
        // A null map counts as empty.
        if (pathVarDefs != null) {
            for (Map.Entry<String, String> ent : pathVarDefs.entrySet()) {
                this.pathVarDefs.put(ent.getKey(), new TemplateEvaluator(ent.getValue(), ctx));
            }
        }

        if (params != null) {
            for (Map.Entry<String, String> ent : params.entrySet()) {
                this.parameterDefs.put(ent.getKey(), new TemplateEvaluator(ent.getValue(), ctx));
            }
        }

        // Resolved against the caller's context, before the local context exists. A null or
        // non-file result fails the assertion.
        this.planFile = ctx.resolveFile(planFileName);
        NmeConfigUtil.assertTrue(this.planFile != null && this.planFile.isFile(), "Plan file '" + planFileName + "' not found", ctx);
        // Executors created later use this plan-local context, while buildModel below still gets
        // the caller's ctx.
        this.ctx = ctx.createLocalContext(this.planFile);
        this.ctx.addDisposableHandler(this);
        // Only the step list is needed here. Non-constant parameters are therefore left out and
        // non-constant path variables get the placeholder ".", so the model builds without
        // run-time values.
        IModel m = PlanExecutor.buildModel(this.planFile, ctx, this.computeDummyParameters(), this.computeDummyPathVariables());
        this.inputNames = this.locateStepsByClass(m, InputStep.class);
        this.outputNames = this.locateStepsByClass(m, OutputStep.class);
    }

    /**
     * Evaluates only the constant parameter templates, with an empty variable map; non-constant
     * ones are omitted. A null template fails the assertion, and an evaluation error is wrapped in
     * WrappingRuntimeException.
     */
    private HashMap<String, String> computeDummyParameters() {
        HashMap<String, String> ret = new HashMap<>();

        for (Map.Entry<String, TemplateEvaluator> ent : this.parameterDefs.entrySet()) {
            String key = ent.getKey();
            TemplateEvaluator template = ent.getValue();
            AssertUtil.assertNotNull(template, "Missing parameter expression for '" + key + "'");
            if (template.isConstant()) {
                try {
                    String value = template.evaluate(Collections.emptyMap());
                    ret.put(key, value);
                } catch (NmeExecutionException e) {
                    throw new WrappingRuntimeException("Got parameter error during constant template evaluation: " + e, e);
                }
            }
        }

        return ret;
    }

    /**
     * Does nothing when the local context disposes it. Executors created here are not tracked;
     * callers dispose them, as NmePlanTransformerImpl.stop does.
     */
    public void dispose() {
    }

    public PlanExecutor createExecutor(Map<String, String> params) throws NmeException {
        // Path variables are evaluated against the extended params, so they can use the evaluated
        // parameter definitions.
        params = this.computeAdditionalParams(params);
        Map<String, File> pathVariables = this.computePathVariables(params);
        // Each call builds a new PlanExecutor, giving the plan by absolute path.
        return new PlanExecutor(this.planFile.getAbsolutePath(), this.ctx, this.parallelism, params, pathVariables);
    }

    public Set<String> getInputNames() {
        return this.inputNames;
    }

    public Set<String> getOutputNames() {
        return this.outputNames;
    }

    /**
     * Return the given parameters extended with the evaluated parameter definitions.
     */
    private Map<String, String> computeAdditionalParams(Map<String, String> params) throws NmeExecutionException {
        // With no definitions, the caller's map is returned as is, even when it is null. Otherwise
        // new HashMap<>(params) needs a non-null map.
        if (this.parameterDefs.isEmpty()) {
            return params;
        } else {
            Map<String, String> newParams = new HashMap<>(params);

            for (Map.Entry<String, TemplateEvaluator> ent : this.parameterDefs.entrySet()) {
                String key = ent.getKey();
                // Each definition is evaluated against the caller's original params, not
                // newParams, so one definition does not see another's result. A result replaces a
                // caller value with the same key. For example, with params {a=1} and a definition
                // for a, the evaluated value replaces 1.
                String value = ent.getValue().evaluate(params);
                newParams.put(key, value);
            }

            return newParams;
        }
    }

    private Set<String> locateStepsByClass(IModel m, Class<?> clazz) {
        Set<String> ret = new HashSet<>();

        for (IStepReference stepRef : m.getSteps()) {
            IProcessStepConfig step = stepRef.getStep();
            // Compares classes exactly and skips references that have no step.
            if (step != null && step.getClass() == clazz) {
                ret.add(step.getId());
            }
        }

        return ret;
    }

    /**
     * Unlike the placeholder version, every template is evaluated here, constant or not, against
     * the run-time params.
     */
    private Map<String, File> computePathVariables(Map<String, String> params) throws NmeExecutionException {
        Map<String, File> ret = new HashMap<>();

        for (Map.Entry<String, TemplateEvaluator> ent : this.pathVarDefs.entrySet()) {
            String key = ent.getKey();
            String value = ent.getValue().evaluate(params);
            ret.put(key, FilesystemUtils.normalizePath(new File(value)));
        }

        return ret;
    }

    private Map<String, File> computeDummyPathVariables() {
        Map<String, File> ret = new HashMap<>();

        for (Map.Entry<String, TemplateEvaluator> ent : this.pathVarDefs.entrySet()) {
            String key = ent.getKey();
            TemplateEvaluator template = ent.getValue();
            AssertUtil.assertNotNull(template, "Missing path var expression for '" + key + "'");
            String value;
            if (template.isConstant()) {
                try {
                    value = template.evaluate(Collections.emptyMap());
                } catch (NmeExecutionException e) {
                    throw new WrappingRuntimeException("Got parameter error during constant template evaluation: " + e, e);
                }
            } else {
                // Placeholder for path variables that depend on run-time params, so that the model
                // can still build.
                value = ".";
            }

            // Normalized in the same way as the run-time values.
            ret.put(key, FilesystemUtils.normalizePath(new File(value)));
        }

        return ret;
    }
}
