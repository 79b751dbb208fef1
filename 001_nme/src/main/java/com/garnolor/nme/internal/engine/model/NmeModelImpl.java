/*
 * Builds and holds the consolidation data model. The constructor reads the model configuration
 * file and creates the instance and master layers, datasets and custom actions over one
 * persistence layer. It then gathers every consolidation action from instance entities and master
 * view entities into a single ordered plan. That plan is either a stored execution plan or a
 * topological order of a graph whose edges run from each action providing a token to each action
 * requiring it. Transactions, identify plans and merge preview plans are derived from the plan,
 * and restart columns named by its actions are pushed back onto the entities. Event handlers, with
 * model statistics among them, start when init is called and stop with stop.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.graph.Graph;
import com.garnolor.dqc.commons.util.graph.GraphCycleException;
import com.garnolor.dqc.commons.util.graph.GraphNode;
import com.garnolor.dqc.commons.util.graph.GraphScc;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeDataQualityFirewall;
import com.garnolor.nme.core.model.INmeDatasetModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterModel;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.customaction.INmeCustomActions;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.event.CompositeEventHandler;
import com.garnolor.nme.internal.engine.model.beans.ConfigBean;
import com.garnolor.nme.internal.engine.model.beans.ModelBean;
import com.garnolor.nme.internal.engine.model.customaction.NmeCustomActions;
import com.garnolor.nme.internal.engine.model.dqf.NmeDataQualityFirewall;
import com.garnolor.nme.internal.engine.model.services.NmeModelServices;
import com.garnolor.nme.internal.engine.model.statistics.NmeModelStatistics;
import com.garnolor.nme.internal.engine.model.trans.NmeOnlineTransaction;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeBatchTransaction;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class NmeModelImpl implements INmeDataModel {

	/**
	 * Local configuration context of the model file; the instance and master layers and the event
	 * handler file resolve against it, while datasets, custom actions and the execution plan
	 * provider use the parent context.
	 */
	private final INmeConfigContext ctx;
	private final INmePersistenceLayer persistence;
	private final NmeInstanceLayer instanceLayer;
	private final NmeMasterModel masterModel;
	/**
	 * All consolidation actions in execution order; set once in the constructor and handed out
	 * only as a read-only view.
	 */
	private final List<INmeConsolidationAction> consolidationPlan;
	private final INmeEventHandlerMonitoring eventHandlerMonitoring;
	private final CompositeEventHandler eventHandler;
	private final NmeExecutionPlanProvider executionPlanProvider;
	private final NmeDataQualityFirewall dqf;
	private final NmeModelServices modelServices;
	private final NmeModelStatistics modelStatistics;
	private final INmeParallelStrategy.INmeTransactionCoordinator transactionCoordinator;
	private final NmeDatasetLayer datasetLayer;
	private final INmeCustomActions customActions;

	public NmeModelImpl(ConfigBean.ConfigModelBean bean, INmePersistenceLayer defaultPersistence,
						INmeParallelStrategy parallelStrategy, INmeSecurity security,
						INmeEventHandlerMonitoring eventHandlerMonitoring, INmeConfigContext parentCtx) throws NmeException {

		// Persistence comes first because the instance, master, dataset, statistics and services
		// parts are all built on it; a layer declared on the model bean takes precedence over the
		// default one.
		this.persistence = createPersistence(bean, defaultPersistence, parentCtx);

		this.eventHandlerMonitoring = eventHandlerMonitoring;

		// The config file is checked for presence and existence against the parent context before
		// it is resolved, so a missing file fails here as a configuration error.
		NmeConfigUtil.assertNotNull(bean.getConfigFile(), "model configFile was not set", parentCtx);
		NmeConfigUtil.assertFileExists(bean.getConfigFile(), "File {0} does not exist", parentCtx);
		File f = parentCtx.resolveFile(bean.getConfigFile());
		// Everything read from the model file resolves paths against this child of the parent
		// context.
		ctx = parentCtx.createLocalContext(f);
		ModelBean mb = NmeConfigUtil.setUpBean(f, new ModelBean(), ctx);

		this.instanceLayer = new NmeInstanceLayer(mb.getInstanceLayer(), persistence, ctx);
		this.masterModel = new NmeMasterModel(mb.getMasterLayers(), this, persistence, ctx);
		this.instanceLayer.initPersistence(this.persistence, ctx);

		this.datasetLayer = new NmeDatasetLayer(bean.getDatasets(), this, persistence, parentCtx);
		this.customActions = new NmeCustomActions(bean.getCustomActions(), this, parentCtx);

		this.executionPlanProvider = new NmeExecutionPlanProvider(bean.getExecutionPlanConfigFile(), parentCtx);
		// Runs only after both layers exist, since collecting actions reads their entities, and
		// after the execution plan provider is set, because computeOperationPlan consults it
		// first.
		this.consolidationPlan = computeOperationPlan(collectOperations(), ctx);
		this.modelStatistics = new NmeModelStatistics(persistence, this, ctx);
		this.dqf = new NmeDataQualityFirewall(security, this);
		this.modelServices = new NmeModelServices(persistence, security, this);
		// createEventHandlers reads the ctx field and the statistics are added right after, so
		// both must already be assigned at this point.
		this.eventHandler = createEventHandlers(bean.getEventHandlersConfigFile());
		this.eventHandler.addHandler(modelStatistics);

		// Needs the finished plan, since it walks the restart column pairs of the plan's actions.
		resolveRestartColumn();

		// Created last and given this model; every writable batch transaction is started through
		// it.
		this.transactionCoordinator = parallelStrategy.createTransactionCoordinator(this);
	}

	/**
	 * Creates event handlers.
	 */
	private CompositeEventHandler createEventHandlers(String eventHandlersConfigFile) throws NmeConfigException {

		// With no handlers file the composite starts empty and holds only handlers added later,
		// such as the statistics.
		List<INmeEventHandlerConfig.INmeEventHandler> evtHandlers = new ArrayList<>();

		if (eventHandlersConfigFile != null) {
			NmeConfigUtil.assertFileExists(eventHandlersConfigFile, "Specified event handlers configuration file ({0}) does not exist", ctx);
			File ehc = ctx.resolveFile(eventHandlersConfigFile);
			INmeEventHandlerConfig[] eventHandlers;

			// Any failure while parsing the XML or mapping it to handler configs, errors included,
			// is rethrown as a configuration error.
			try {
				Element el = XmlDomUtil.createRootElement(ehc);
				eventHandlers = BeanUtil.setUpArray(INmeEventHandlerConfig.class, el);
			} catch (Throwable t) {
				throw new NmeConfigException(ctx, t);
			}

			// Handlers get a context local to the handlers file, so paths inside it resolve
			// relative to that file.
			INmeConfigContext ehCtx = ctx.createLocalContext(ehc);
			for (INmeEventHandlerConfig cfg : eventHandlers) {
				evtHandlers.add(cfg.initialize(this, eventHandlerMonitoring, ehCtx));
			}
		}

		return new CompositeEventHandler(evtHandlers);
	}

	private INmePersistenceLayer createPersistence(ConfigBean.ConfigModelBean bean, INmePersistenceLayer defaultPersistence, INmeConfigContext ctx) throws NmeConfigException {
		// A persistence layer declared on the model bean is created new here; otherwise the
		// engine's default layer is shared.
		if (bean.getPersistenceLayer() != null) {
			return bean.getPersistenceLayer().createLayer(ctx);
		}
		return defaultPersistence;
	}

	/**
	 * Returns the layer chosen in createPersistence, which NmeModels registers with its
	 * persistence set.
	 */
	INmePersistenceLayer getUsedPersistenceLayer() {
		return persistence;
	}

	/**
	 * Not called by the constructor; statistics initialise before the event handlers start, and
	 * the statistics are one of those handlers.
	 */
	public void init() throws NmeException {
		modelStatistics.init();
		eventHandler.start();
	}

	/**
	 * Creates list of all consolidation operation that should be planned.
	 *
	 * @return list of all consolidation operations
	 */
	private Collection<INmeConsolidationAction> collectOperations() {
		// Instance entity actions come first, then master entity actions view by view; duplicates
		// are not removed here.
		List<INmeConsolidationAction> ret = new ArrayList<>();
		for (INmeInstanceEntity inst : instanceLayer.getEntities()) {
			ret.addAll(inst.getConsolidationActions());
		}

		for (INmeMasterView view : masterModel.getMasterViews()) {
			for (INmeMasterEntity mas : view.getEntities()) {
				ret.addAll(mas.getConsolidationActions());
			}
		}

		return ret;
	}

	@Override
	public INmeInstanceModel getInstanceLayer() {
		return this.instanceLayer;
	}

	@Override
	public INmeMasterModel getMasterModel() {
		return this.masterModel;
	}

	@Override
	public INmeDatasetModel getDatasetLayer() {
		return this.datasetLayer;
	}

	@Override
	public INmeEntityBase findEntity(String name, String layer, String masterView, INmeConfigContext ctx) throws NmeConfigException {
		// Layer names match ignoring case; any other layer, null included, yields null without
		// error, while a missing view or entity fails through assertNotNull with the caller's
		// context.
		if ("instance".equalsIgnoreCase(layer)) {
			INmeInstanceEntity entity = instanceLayer.getEntity(name);
			NmeConfigUtil.assertNotNull(entity, MessageFormat.format("Given entity {0} does not exist in instance layer", name), ctx);
			return entity;
		} else if ("master".equalsIgnoreCase(layer)) {
			INmeMasterView mv = masterModel.getMasterView(masterView);
			NmeConfigUtil.assertNotNull(mv, MessageFormat.format("Given masterView {0} does not exist", masterView), ctx);
			INmeMasterEntity entity = mv.getEntity(name);
			NmeConfigUtil.assertNotNull(entity, MessageFormat.format("Given entity {0} does not exist in given masterView {1}", name, masterView), ctx);
			return entity;
		}

		return null;
	}

	@Override
	public Optional<INmeEntityBase> findEntity(String name, String layer, String masterView) {
		// Same lookup without configuration errors: an unknown layer, a missing master view or a
		// missing entity all give an empty Optional.
		if ("instance".equalsIgnoreCase(layer)) {
			return Optional.ofNullable(instanceLayer.getEntity(name));
		} else if ("master".equalsIgnoreCase(layer)) {
			INmeMasterView mv = masterModel.getMasterView(masterView);
			if (mv != null) {
				return Optional.ofNullable(mv.getEntity(name));
			}
		}

		return Optional.empty();
	}

	@Override
	public INmeOnlineTransaction createTransaction() throws NmeException {
		// Each online transaction gets its own persistent transaction and the read-only view of
		// the full plan.
		INmePersistentTransaction pTrans = persistence.createTransaction(true);
		return new NmeOnlineTransaction(pTrans, getConsolidationPlan());
	}

	@Override
	@SuppressWarnings("unchecked")
	public INmeBatchTransaction createBatchTransaction(boolean readOnly) throws NmeException {
		// Read-only batch transactions are built directly and bypass the coordinator; writable
		// ones are handed to it with supplyTransaction as a supplier, so the coordinator calls it
		// to get the transaction.
		if (readOnly) {
			return new NmeBatchTransaction(persistence.createTransaction(false), eventHandler, true, this);
		} else {
			return transactionCoordinator.startTransaction(this::supplyTransaction);
		}
	}
	
	private NmeBatchTransaction supplyTransaction() throws NmeException {
		return new NmeBatchTransaction(persistence.createTransaction(false), 
				eventHandler, false, this);
	}

	public INmeParallelStrategy.INmeTransactionCoordinator getTransactionCoordinator() {
		return transactionCoordinator;
	}

	public void addEventHandler(INmeEventHandlerConfig handlerConfig) throws NmeConfigException {
		// Unlike handlers from the handlers file, this one is initialised with the model context,
		// and it is started before it joins the composite.
		INmeEventHandlerConfig.INmeEventHandler handler = handlerConfig.initialize(this, eventHandlerMonitoring, ctx);
		handler.start();
		this.eventHandler.addHandler(handler);
	}

	private void resolveRestartColumn() {
		// Example: action A with pairs (E, x) and (E, id) and action B with (E, x) and (E, y)
		// leave E with {x, y}; id is always skipped, null pair arrays are skipped and duplicates
		// collapse in the set.
		Map<INmeEntityBase, Set<String>> restartColumns = new HashMap<>();
		for (INmeConsolidationAction action : consolidationPlan) {
			INmeConsolidationAction.NmeRestartColumnPair[] pairs = action.getRestartColumns();
			if (pairs != null) {
				for (INmeConsolidationAction.NmeRestartColumnPair pair : pairs) {
					if (!"id".equals(pair.getColumn())) {
						Set<String> cols = restartColumns.computeIfAbsent(pair.getEntity(), k -> new HashSet<>());
						cols.add(pair.getColumn());
					}
				}
			}
		}

		// Each entity is looked up again by name in its layer or master view and given its set;
		// keys that are neither instance nor master entities are ignored.
		for (Map.Entry<INmeEntityBase, Set<String>> entry : restartColumns.entrySet()) {
			if (entry.getKey() instanceof INmeInstanceEntity) {
				instanceLayer.getEntity(entry.getKey().getName()).setRestartColumns(entry.getValue());
			} else if (entry.getKey() instanceof INmeMasterEntity) { 
				masterModel.getMasterView(((INmeMasterEntity) entry.getKey()).getView().getName())
						.getEntity(entry.getKey().getName()).setRestartColumns(entry.getValue());
			}
		}
	}


	/**
	 * Compute operation plan for given set of operations.
	 *
	 * @param operations operations to order
	 * @return resulting operation plan
	 * @throws NmeConfigException if plan can't be computed
	 */
	private List<INmeConsolidationAction> computeOperationPlan(Collection<INmeConsolidationAction> operations, INmeConfigContext ctx) throws NmeConfigException {
		Graph<INmeConsolidationAction> g = new Graph<>();

		// tokens and providers of these tokens
		Map<String, List<INmeConsolidationAction>> tokenOwners = new HashMap<>();
		Map<INmeConsolidationAction, GraphNode<INmeConsolidationAction>> nodes = new HashMap<>();

		// First pass makes one node per action and records every provider of each token, so a
		// token with several providers yields an edge from each of them later.
		for (INmeConsolidationAction op : operations) {
			nodes.put(op, g.createNode(op));

			for (String prov : op.getProvidedActions()) {
				List<INmeConsolidationAction> l = tokenOwners.computeIfAbsent(prov, k -> new ArrayList<>());
				l.add(op);
			}
		}
		// compute dependency graph - for each required token add edge from provider to requiring node
		for (INmeConsolidationAction op : operations) {
			GraphNode<INmeConsolidationAction> me = nodes.get(op);
			for (String req : op.getRequiredActions()) {
				List<INmeConsolidationAction> predecessor = tokenOwners.get(req);
				if (predecessor == null) {
					// A required token that no action provides is thrown as IllegalStateException
					// rather than a configuration error.
					throw new IllegalStateException("can't find provider of '" + req + "'");
				}

				for (INmeConsolidationAction predOp : predecessor) {
					GraphNode<INmeConsolidationAction> pred = nodes.get(predOp);
					pred.addKid(me);
				}
			}
		}

		// A stored plan named MasterDataConsolidation, matched to nodes by their toString,
		// replaces the computed order whenever it is non-null, so no cycle check runs in that
		// case.
		List<INmeConsolidationAction> storedPlan = executionPlanProvider.getStoredExecutionPlan("MasterDataConsolidation", g, item -> item.toString());
		if (storedPlan != null) {
			return storedPlan;
		}

		try {
			return g.computeTopologicalOrder();
		} catch (GraphCycleException e) {
			// On a cycle the strongly connected components are searched, and each cycle is
			// reported as its members joined by arrows and closed with its first member, for
			// example A -> B -> A ; for a two-action cycle.
			GraphScc<INmeConsolidationAction> gscc = new GraphScc<>(g);
			Collection<Set<INmeConsolidationAction>> cycles = gscc.findCycles();
			StringBuilder sb = new StringBuilder();
			for (Set<INmeConsolidationAction> cycle : cycles) {
				for (INmeConsolidationAction act : cycle) {
					sb.append(act).append(" -> ");
				}
				sb.append(cycle.iterator().next()).append(" ; ");
			}
			throw new NmeConfigException(ctx, "Dependency cycle(s) detected: " + sb);
		}
	}

	@Override
	public List<INmeConsolidationAction> getConsolidationPlan() {
		// Callers get a read-only view; every view is backed by the same list.
		return Collections.unmodifiableList(this.consolidationPlan);
	}

	@Override
	public List<INmeConsolidationAction> getIdentifyPlan(INmeInstanceEntity entity) {
		// Every requirement is followed, so this is the full backward closure of the entity's
		// match action.
		return computeConsolidationActions(entity.getMatchAction(), action -> true);
	}

	@Override
	public List<INmeConsolidationAction> getIdentifyPlan(INmeMasterEntity entity) {
		// Only required actions that read at least one master entity are followed; the walk stops
		// at any other provider, leaving actions that read no master entity out of the plan.
		return computeConsolidationActions(entity.getAuthoring().getMatchingAction(),
						action -> action
								.getReadEntities()
								.stream()
								.anyMatch(entityBase -> entityBase instanceof INmeMasterEntity)
		);
	}

	@Override
	public List<INmeConsolidationAction> getMergePreviewPlan(INmeMasterEntity masterEntity) {
		HashSet<INmeConsolidationAction> unorderedActions = new HashSet<>();

		// The predicate sees only actions added by earlier passes, because addAll runs after each
		// walk ends; within one walk, plannedActions keeps repeats out.
		for (INmeConsolidationAction consolidationAction : masterEntity.getConsolidationActions()) {
			unorderedActions.addAll(computeConsolidationActions(consolidationAction, action -> !unorderedActions.contains(action)));
		}

		ArrayList<INmeConsolidationAction> orderedActions = new ArrayList<>();

		// Walking the plan instead of the set restores execution order; any collected action
		// absent from the plan is dropped.
		for (INmeConsolidationAction action : consolidationPlan) {
			if (unorderedActions.contains(action)) {
				orderedActions.add(action);
			}
		}

		return orderedActions;
	}

	/**
	 * Breadth-first walk back through required tokens from targetAction. The reached actions are
	 * then ordered by their position in the consolidation plan, so requirements come before what
	 * needs them.
	 */
	private List<INmeConsolidationAction> computeConsolidationActions(INmeConsolidationAction targetAction, Predicate<INmeConsolidationAction> continueCondition) {
		LinkedList<INmeConsolidationAction> identifyActions = new LinkedList<>();
		Set<INmeConsolidationAction> plannedActions = new HashSet<>();
		Map<String, INmeConsolidationAction> providers = new HashMap<>();

		// When several actions provide one token, the one latest in the plan overwrites the others
		// and only it is followed, unlike the graph, which links every provider.
		for (INmeConsolidationAction action : consolidationPlan) {
			for (String provided : action.getProvidedActions()) {
				providers.put(provided, action);
			}
		}

		LinkedList<INmeConsolidationAction> queue = new LinkedList<>();
		queue.add(targetAction);

		while (!queue.isEmpty()) {
			INmeConsolidationAction action = queue.poll();

			// Example: with plan [A, B, C], where C requires a token of B and B one of A, the walk
			// from C adds C, B, A and the sort below yields [A, B, C].
			identifyActions.addFirst(action);

			for (String required : action.getRequiredActions()) {
				INmeConsolidationAction requiredAction = providers.get(required);

				// A rejected provider is neither queued nor marked, so its own requirements are
				// never reached through it.
				if (!continueCondition.test(requiredAction)) {
					continue;
				}

				// Marking on enqueue keeps each provider queued once even when several actions
				// require it.
				if (!plannedActions.contains(requiredAction)) {
					queue.add(requiredAction);
					plannedActions.add(requiredAction);
				}
			}
		}

		// List.sort is stable, and an action missing from the plan gets index -1 and sorts first.
		identifyActions.sort(Comparator.comparingInt(consolidationPlan::indexOf));
		return identifyActions;
	}

	public String getTablePrefix() {
		// The prefix comes from the persistence layer in use, which may be the model's own rather
		// than the default.
		return persistence.getPrefix();
	}

	public void stop() {
		eventHandler.stop();
	}

	@Override
	public INmeModelStatistics getModelStatistics() {
		return modelStatistics;
	}

	@Override
	public INmeCustomActions getCustomActions() {
		return customActions;
	}

	@Override
	public Set<String> getAllMatchingNames() {
		// Collects names from every instance entity's matching definitions in entity then
		// definition order; a repeated name keeps its first position.
		return getInstanceLayer().getEntities()
										.stream()
										.flatMap(type -> Arrays.stream(type.getMatchings()))
										.map(INmeMatchingOperation.INmeMatchingDefinition::getName)
										.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public INmeDataQualityFirewall getDataQualityFirewall() {
		return dqf;
	}

	@Override
	public INmeModelServices getModelServices() {
		return modelServices;
	}

	@Override
	public INmeEventHandlerMonitoring getEventHandlerMonitoring() {
		return eventHandlerMonitoring;
	}
}
