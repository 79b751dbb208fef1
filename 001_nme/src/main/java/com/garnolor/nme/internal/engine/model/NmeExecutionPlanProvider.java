package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.collections.ITransformer;
import com.garnolor.dqc.commons.util.graph.Graph;
import com.garnolor.dqc.commons.util.graph.GraphNode;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that reads and provides pre-computed execution plans.
 */
public class NmeExecutionPlanProvider {

    /**
     * Maps task id to step ids in stored order. A later plan with the same task id replaces an
     * earlier one.
     */
    private final Map<String, String[]> storedExecutionPlans = new HashMap<>();
    private final ILogger logger;

    /**
     * Constructor reads stored plans.
     *
     * @param fileName path to a file containing stored execution plans.
     * @throws NmeConfigException when an error occurs.
     */
    public NmeExecutionPlanProvider(String fileName, INmeConfigContext ctx) throws NmeConfigException {
        logger = ctx.getLogger().createSubLogger("Executor");
        // With no file name, no plans are stored and every lookup returns null.
        if (fileName == null) {
            return;
        }
        NmeConfigUtil.assertFileExists(fileName, "File {0} does not exist", ctx);
        File f = ctx.resolveFile(fileName);
        ctx = ctx.createLocalContext(f);
        ExecutionPlanBean bean = NmeConfigUtil.setUpBean(f, new ExecutionPlanBean(), ctx);

        // Apply configurations
        for (ExecutionPlanBean.Plan plan : bean.getExecutionPlans()) {
            NmeConfigUtil.assertNotNull(plan.getTaskId(), "Plan taskId is missing", ctx);
            ExecutionPlanBean.Step[] steps = plan.getSteps();
            String[] stepIds = new String[steps.length];
            for (int i = 0; i < steps.length; i++) {
                ExecutionPlanBean.Step step = steps[i];
                NmeConfigUtil.assertNotNull(step.getId(), "Step id is missing", ctx);
                stepIds[i] = steps[i].getId();
            }
            addStoredExecutionPlan(plan.getTaskId(), stepIds, ctx);
        }
    }

    /**
     * Rejects a plan that lists the same step id twice, since the position map built at lookup
     * would otherwise drop an earlier position.
     */
    private void addStoredExecutionPlan(String taskId, String[] stepIds, INmeConfigContext ctx) throws NmeConfigException {
        HashSet<String> set = new HashSet<String>();
        for (String stepId : stepIds) {
            if (set.contains(stepId)) {
                throw new NmeConfigException(ctx, MessageFormat.format("Duplicate step ''{0}'' in plan for {1}", stepId, taskId));
            } else {
                set.add(stepId);
            }
        }
        storedExecutionPlans.put(taskId, stepIds);
    }

    /**
     *
     * Get stored execution plan.
     * <br>
     * <br>
     * This method analyzes the plan, if it would compile, if it has the same precedence as the canonical order,
     * if it does not contain an extra step and if any step is not missing. In case the analysis fails, the plan cannot
     * be used. An explanation is logged on level warn. The return value is ordered list of transformed T data objects ready
     * to be used to update the graph of operations.
     *
     * @param taskId     id of plan
     * @param plan       current graph of T data objects
     * @param idProvider the transformation of T data object to string identifier
     * @return list of operations in new order or null in case no plan is stored for the task or the plan cannot be used.
     */
    public <T> List<T> getStoredExecutionPlan(String taskId, Graph<T> plan, ITransformer<T, String> idProvider) {
        // Works on a copy, so changes here cannot alter the stored plan.
        String[] storedPlan = getStoredExecutionPlan(taskId);
        if (storedPlan == null) {
            return null;
        }
        Map<String, Integer> storedPlanMap = new HashMap<>();
        for (int i = 0; i < storedPlan.length; i++) {
            storedPlanMap.put(storedPlan[i], i);
        }
        Map<String, GraphNode<T>> map = new HashMap<>();
        for (GraphNode<T> node : plan.getNodes()) {
            String id = idProvider.transform(node.getData());
            // Every graph node must appear in the stored plan. Unknown steps, duplicate node ids,
            // extra stored steps and order violations all return null, so the caller falls back to
            // its own order.
            if (!storedPlanMap.containsKey(id)) {
                logger.warn("Cannot use stored plan for " + taskId + ", since it does not contain step " + id);
                return null;
            } else {
                Object old = map.put(id, node);
                if (old != null) {
                    logger.fatal("Impossible to use stored plan for " + taskId + ", since there is a duplicate step " + id);
                    return null;
                }
            }
        }
        // With no duplicates on either side, a size difference can only mean the stored plan has
        // steps the graph lacks. The key-set view is changed in place, which is harmless because
        // the map is discarded on return.
        if (map.size() != storedPlanMap.size()) {
            Set<String> extraIds = storedPlanMap.keySet();
            extraIds.removeAll(map.keySet());
            logger.warn("Cannot use stored plan for " + taskId + ", since it contains an extra step " + extraIds.iterator().next());
            return null;
        }

        // check precedence
        for (GraphNode<T> node : plan.getNodes()) {
            String id = idProvider.transform(node.getData());
            int ord = storedPlanMap.get(id);
            for (GraphNode<T> child : node.getKids()) {
                String childId = idProvider.transform(child.getData());
                int childOrd = storedPlanMap.get(childId);
                if (ord > childOrd) {
                    logger.warn("Cannot use stored plan for " + taskId + ", since it violates precedence of steps " + id + " and " + childId);
                    return null;
                }
            }
        }
        logger.info("Using stored operation plan for " + taskId);
        // generate result
        List<T> ret = new ArrayList<>();
        // The result follows stored order and holds exactly one entry per graph node, because the
        // checks above matched both sets.
        for (String id : storedPlan) {
            ret.add(map.get(id).getData());
        }
        return ret;
    }

    /**
     * Returns a clone so callers cannot change the cached array.
     */
    private String[] getStoredExecutionPlan(String taskId) {
        String[] plan = storedExecutionPlans.get(taskId);
        if (plan == null) {
            return null;
        }
        return plan.clone();
    }

    public static class ExecutionPlanBean {

        private Plan[] executionPlans = new Plan[0];

        /**
         * Null from the bean binder becomes an empty array, so loops never meet a null array.
         */
        public void setExecutionPlans(Plan[] executionPlans) {
            if (executionPlans == null) {
                executionPlans = new Plan[0];
            }
            this.executionPlans = executionPlans;
        }

        public Plan[] getExecutionPlans() {
            return executionPlans;
        }

        public static class Plan {

            private String taskId;
            private Step[] steps = new Step[0];

            public String getTaskId() {
                return taskId;
            }

            public void setTaskId(String taskId) {
                this.taskId = taskId;
            }

            public Step[] getSteps() {
                return steps;
            }

            /**
             * Null becomes an empty array. A plan with no steps is stored and matches only an
             * empty graph.
             */
            public void setSteps(Step[] steps) {
                if (steps == null) {
                    steps = new Step[0];
                }
                this.steps = steps;
            }
        }

        public static class Step {

            private String id;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }
        }
    }
}
