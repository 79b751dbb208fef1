/*
 * Publishes data-change events by pushing them through a plan. Configuration sets the plan file,
 * an optional list of entities and an adapter that turns events into per-entity rows, and
 * createRuntime validates that the entities, adapter and plan inputs agree before returning a
 * runtime. The runtime holds one OnDemandPlanExecutor and hands out sessions, each with its own
 * PlanExecutor. A session filters incoming events to the entities this publisher handles, lets the
 * adapter group them into rows, routes each group to the plan input named after the entity and
 * runs the plan once per publish call when at least one row was added.
 */
package com.garnolor.nme.dqc.event;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPlanAdapter;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.dqc.OnDemandPlanExecutor;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.internal.dqc.PlanExecutor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Implementation of event publisher based on DPE plan.
 */
public class EventPlanPublisher implements INmeEventPublisher {

    /**
     * Configured entities; setEntities and setEntity append, so repeated calls accumulate and
     * duplicates are kept. When left empty, every entity accepted by the input predicate passes
     * through.
     */
    private final List<NmeEntityId> entities = new ArrayList<>();
    private String planFileName;
    /**
     * Used when no adapter is configured; it forwards events as flat rows per entity.
     */
    private INmeEventPlanAdapter adapter = new SimpleEventAdapter();

    public void setAdapter(INmeEventPlanAdapter adapter) {
        this.adapter = adapter;
    }

    public void setEntities(NmeEntityId[] entities) {
        this.entities.addAll(Arrays.asList(entities));
    }

    public void setEntity(NmeEntityId entity) {
        this.entities.add(entity);
    }

    public String getPlanFileName() {
        return planFileName;
    }

    public void setPlanFileName(String planFileName) {
        this.planFileName = planFileName;
    }

    @Override
    public INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
                                                   Predicate<NmeEntityId> isInputed, ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel) throws NmeConfigException {

        final Predicate<NmeEntityId> isPassedThroughPublisher = isPassedThroughPublisher(isInputed);
        // The adapter gets the same pass-through predicate the sessions later use for filtering,
        // so it can decide which entities it will produce.
        final INmeEventPlanAdapter.INmeEventPlanAdapterRuntime adapterRuntime = adapter.createRuntime(ctx, isPassedThroughPublisher, dataModel);

        // Collects every instance-layer entity and every entity of every master view that the
        // adapter reports as produced; this set drives the plan input checks.
        final Set<NmeEntityId> entitiesProducedByAdapter = Stream.concat(
                dataModel.getInstanceLayer().getEntities().stream(),
                dataModel.getMasterModel().getMasterViews().stream()
                        .map(INmeMasterView::getEntities)
                        .flatMap(Collection::stream))
                .map(NmeEntityId::new)
                .filter(adapterRuntime.isProduced())
                .collect(Collectors.toSet());

        // Built before check because check needs the plan's input names.
        final OnDemandPlanExecutor executor = createExecutor(ctx);

        check(ctx, isInputed, entitiesProducedByAdapter, adapterRuntime.isProduced(), executor.getInputNames());

        return new TheRuntime(executor, adapterRuntime, isPassedThroughPublisher);
    }


    /**
     * A non-empty configured list replaces the input predicate entirely;
     * checkEachConfiguredEntityIsInputed still makes sure each listed entity is also inputed.
     */
    private Predicate<NmeEntityId> isPassedThroughPublisher(Predicate<NmeEntityId> isInputed) {
        return entities.isEmpty()
                ? isInputed
                : entities::contains;
    }

    private OnDemandPlanExecutor createExecutor(INmeConfigContext ctx) throws NmeConfigException {
        return new OnDemandPlanExecutor(planFileName, null, ctx, 1, null);
    }

    /**
     * Validates the plan file name and its existence, then that each configured entity is inputed,
     * and only afterwards compares plan inputs with adapter output.
     */
    private void check(INmeConfigContext ctx,
                       Predicate<NmeEntityId> isInputed,
                       Set<NmeEntityId> entitiesProducedByAdapter,
                       Predicate<NmeEntityId> isProducedByAdapter,
                       Set<String> planInputNames) throws NmeConfigException {
        NmeConfigUtil.assertNotEmpty(planFileName, "Attribute planFileName is missing.", ctx);
        NmeConfigUtil.assertFileExists(planFileName, MessageFormat.format("Plan {0} not found.", planFileName), ctx);
        checkEachConfiguredEntityIsInputed(ctx, isInputed);

        // Skipped when the plan has a single input and the adapter produces at most one entity,
        // which matches getInput routing all rows to a sole input regardless of its name.
        if (performPlanCheck(planInputNames.size(), entitiesProducedByAdapter.size())) {
            checkEachEntityProducedByAdapterHasPlanInput(planInputNames::contains, entitiesProducedByAdapter, planFileName, ctx);
            checkEachPlanInputEntityIsPassedTrough(planInputNames, isProducedByAdapter, planFileName, ctx);
        }

    }

    private void checkEachConfiguredEntityIsInputed(INmeConfigContext ctx, Predicate<NmeEntityId> isInputed) throws NmeConfigException {
        final Set<String> missingEntitiesOnInput = entities.stream()
                .filter(isInputed.negate())
                .map(NmeEntityId::getFullName)
                .collect(Collectors.toSet());

        NmeConfigUtil.assertTrue(missingEntitiesOnInput.isEmpty(), "Unknown or unaccessible (earlier filtered) entity/ies: " + String.join(", ", missingEntitiesOnInput), ctx);
    }

    /**
     * Fails unless every produced entity's full name is among the plan input names. For example,
     * with produced entities A and B and a plan input A only, the check fails and the message
     * lists all expected inputs, A and B, not just the missing one.
     */
    private void checkEachEntityProducedByAdapterHasPlanInput(Predicate<String> planContainsInput,
                                                              Set<NmeEntityId> entitiesProducedByAdapter,
                                                              String planFileName,
                                                              INmeConfigContext ctx) throws NmeConfigException {

        final Set<String> expectedPlanInputs = entitiesProducedByAdapter.stream()
                .map(NmeEntityId::getFullName)
                .collect(Collectors.toSet());

        final boolean eachEntityHasInput = expectedPlanInputs.stream().allMatch(planContainsInput);
        NmeConfigUtil.assertTrue(eachEntityHasInput,
                MessageFormat.format("Plan ''{0}'' must have input for each entity configured in plan publisher. Expected inputs are: {1}", planFileName, String.join(", ", expectedPlanInputs)),
                ctx);
    }

    /**
     * The reverse check: each plan input name is parsed as an entity id and must be produced by
     * the adapter, otherwise that input would never receive data.
     */
    private void checkEachPlanInputEntityIsPassedTrough(Set<String> planInputNames,
                                                        Predicate<NmeEntityId> isOnAdapterOutput,
                                                        String planFileName,
                                                        INmeConfigContext ctx) throws NmeConfigException {

        final Set<String> notPassedEntities = planInputNames.stream()
                .map(NmeEntityId::fromFullName)
                .filter(isOnAdapterOutput.negate())
                .map(NmeEntityId::getFullName)
                .collect(Collectors.toSet());

        NmeConfigUtil.assertTrue(notPassedEntities.isEmpty(),
                MessageFormat.format("Entities {1} are never passed into plan ''{0}''. Maybe they are filtered out by event handler adapter.", planFileName, String.join(", ", notPassedEntities)),
                ctx);
    }

    private boolean performPlanCheck(int planInputCount, int adapterProducedCount) {
        return planInputCount > 1 || adapterProducedCount > 1;
    }

    /**
     * Shared by all sessions; it is immutable after construction, and each session derives its own
     * executor from it.
     */
    private static class TheRuntime implements INmeEventPublisherRuntime {

        private final OnDemandPlanExecutor executor;
        private final INmeEventPlanAdapter.INmeEventPlanAdapterRuntime adapterRuntime;
        private final Predicate<NmeEntityId> isPassedThroughPublisher;

        private TheRuntime(OnDemandPlanExecutor executor, INmeEventPlanAdapter.INmeEventPlanAdapterRuntime adapterRuntime, Predicate<NmeEntityId> isPassedThroughPublisher) {
            this.executor = executor;
            this.adapterRuntime = adapterRuntime;
            this.isPassedThroughPublisher = isPassedThroughPublisher;
        }

        @Override
        public INmeEventPublisherSession createSession(IExpressionExecutionContext ctx) throws NmeException {
            return new TheSession(executor, adapterRuntime, isPassedThroughPublisher);
        }

        private static class TheSession implements INmeEventPublisherSession {

            private final PlanExecutor sessionExecutor;
            private final INmeEventPlanAdapter.INmeEventPlanAdapterRuntime adapterRuntime;
            private final Predicate<NmeEntityId> isPassedThroughPublisher;

            private TheSession(OnDemandPlanExecutor executor, INmeEventPlanAdapter.INmeEventPlanAdapterRuntime adapterRuntime, Predicate<NmeEntityId> isPassedThroughPublisher) throws NmeException {
                this.sessionExecutor = executor.createExecutor(Collections.emptyMap());
                this.adapterRuntime = adapterRuntime;
                this.isPassedThroughPublisher = isPassedThroughPublisher;
            }

            @Override
            public void publish(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events, IExpressionEvaluationContext ctx) throws NmeException {
                // Collected into a set, so events that are equal are passed on only once; arrival
                // order is kept.
                final Set<INmeDataChangeEventFormat.INmeDataChangeEvent> filteredEvents = StreamSupport.stream(events.spliterator(), false)
                        .filter(event -> isPassedThroughPublisher.test(event.getEntityId()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));

                // The adapter receives the filtered events and the converter below, and returns
                // the rows to feed grouped by entity id.
                final Map<NmeEntityId, List<StepDataRecord>> planData = adapterRuntime.transform(filteredEvents, this::createStepDataRecord);

                // Stays false when the adapter returns no groups or only empty lists, so the plan
                // is not run for a publish call that added no rows.
                boolean hasData = false;
                for (Map.Entry<NmeEntityId, List<StepDataRecord>> entry : planData.entrySet()) {
                    try {
                        final IRecordCacheInputStep input = getInput(entry.getKey());
                        for (StepDataRecord stepDataRecord : entry.getValue()) {
                            input.addDataRecord(stepDataRecord);
                            hasData = true;
                        }
                    } catch (ProcessingException e) {
                        // Only ProcessingException from adding rows is wrapped with the entity; an
                        // NmeException from getInput propagates unchanged.
                        throw new NmeException("Processing exception on record of entity " + entry.getKey(), e);
                    }
                }
                if (hasData) {
                    sessionExecutor.run();
                }
            }

            /**
             * With exactly one plan input every entity is routed to it; with several inputs the
             * entity's full name must match an input name, otherwise NmeException is thrown.
             */
            private IRecordCacheInputStep getInput(NmeEntityId entityId) throws NmeException {
                if (sessionExecutor.getInputs().size() == 1) {
                    return sessionExecutor.getInputs().values().iterator().next();
                }

                final IRecordCacheInputStep inputStep = sessionExecutor.getInputs().get(entityId.getFullName());
                if (inputStep == null) {
                    throw new NmeException("No input found for entity " + entityId);
                }
                return inputStep;
            }

            /**
             * Each map key becomes a column name and each value is converted by
             * PlanColumnHelper.toDqcType before being stored.
             */
            private StepDataRecord createStepDataRecord(Map<String, Object> eventData) {
                final StepDataRecord sdr = new StepDataRecord();
                for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                    sdr.setValue(entry.getKey(), PlanColumnHelper.toDqcType(entry.getValue()));
                }
                return sdr;
            }

            @Override
            public void close() {
                sessionExecutor.dispose();
            }
        }
    }
}
