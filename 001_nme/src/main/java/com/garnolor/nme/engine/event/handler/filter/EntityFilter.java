/*
 * Decides which data-change events pass a configurable filter. The filter has an optional list of
 * entities, each with an optional boolean expression, plus an optional global boolean expression.
 * createRuntime validates the configuration and compiles it once into an EntityFilterRuntime. That
 * runtime hands out EntityFilterSession objects bound to an execution context, and each session
 * decides per event in accepted. The required call order is createRuntime, then createSession,
 * then accepted; a session shares the runtime's compiled expressions and format lookup but holds
 * its own expression instances.
 */
package com.garnolor.nme.engine.event.handler.filter;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.ExpressionMessages;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression.IGeneralExpressionInstance;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.engine.event.DataChangeEventFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EntityFilter {
    /**
     * Null or empty means no entity restriction and no per-entity expressions: every entity the
     * caller's lookup knows is accepted.
     */
    private EntityFilterEntry[] entities;
    
    /**
     * Null or blank means no global condition; otherwise it must compile to a BOOLEAN expression.
     */
    private String filterExpression;

    public EntityFilter() {}
    
    public EntityFilter(EntityFilterEntry[] entities, String filter) {
        this.entities = entities;
        this.filterExpression = filter;
    }
    
    public EntityFilterEntry[] getEntities() {
        return entities;
    }

    public void setEntities(EntityFilterEntry[] entities) {
        this.entities = entities;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }
    
    /**
     * Fails with NmeConfigException on the first unknown entity or the first expression that does
     * not compile, so a runtime is only built from a fully valid configuration. The
     * getEntityEventFormat parameter is reassigned below and then becomes the runtime's lookup.
     */
    public EntityFilterRuntime createRuntime(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat) throws NmeConfigException {
        
        // Each listed entity is validated and its format resolved eagerly, so configuration errors
        // surface here rather than on the first event.
        if(entities != null && entities.length > 0) {
            Map<NmeEntityId, INmeDataChangeEventFormat> fmts = new HashMap<>();
            
            for(EntityFilterEntry entity : entities) {
                entity.getEntityId().validate(ctx);
                INmeDataChangeEventFormat f = getEntityEventFormat.apply(entity.getEntityId());
                if(f == null) {
                    throw new NmeConfigException(ctx, "Unknown or unaccessible (earlier filtered) entity: " + entity.getEntityId().toString());
                }
                
                fmts.put(entity.getEntityId(), f);
            }
            
            // Narrows the lookup to the listed entities. An unlisted id now yields null, which
            // makes accepted reject its events even if the original lookup knows the entity.
            getEntityEventFormat = fmts::get;
        }
        
        
        Map<NmeEntityId, IGeneralExpression> filters = new HashMap<>();
        if(entities != null && entities.length > 0) {
            for(EntityFilterEntry entity : entities) {
                // Only entries with non-blank text are compiled, but the untrimmed text is what
                // gets compiled. An entry without an expression accepts every event of its entity.
                // For a duplicated entity id, put keeps only the last compiled expression.
                if(StringUtil.trimToNull(entity.getFilterExpression()) != null) {
                    INmeDataChangeEventFormat format = getEntityEventFormat.apply(entity.getEntityId());
                    if(format == null) {
                        // should not be possible since we validate this while filling fmts map
                        throw new IllegalStateException();
                    }
                    
                    IObjectSourceProvider osp = format.createSourceProvider();
                    // The compiler is bound to this entity's own source provider, so the
                    // expression resolves names against that entity's event data.
                    IGeneralExpressionCompiler compiler = GeneralExpressionCompiler.createCompiler(osp);
                    try {
                        IGeneralExpression condition = compiler.compileWithException(entity.getFilterExpression(), DataTypeEnum.BOOLEAN);
                        filters.put(entity.getEntityId(), condition);
                    } catch (ExpressionConfigException e) {
                        // The compiler error key and arguments are rendered into a readable
                        // message so the configuration error names the entity and the problem.
                        String msg = ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs());
                        throw new NmeConfigException(ctx, "The filter expression for entity " + entity.getEntityId().toString() + " contains errors: " + msg);
                    }
                }
            }
        }
        
        IGeneralExpression filterExpression = null;
        if(StringUtil.trimToNull(this.filterExpression) != null) {
            // Compiled against the shared meta source provider rather than any entity's format, so
            // one expression applies to events of every entity.
            IObjectSourceProvider osp = DataChangeEventFormat.createMetaSourceProvider();
            IGeneralExpressionCompiler compiler = GeneralExpressionCompiler.createCompiler(osp);
            try {
                filterExpression = compiler.compileWithException(this.filterExpression, DataTypeEnum.BOOLEAN);
            } catch (ExpressionConfigException e) {
                String msg = ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs());
                throw new NmeConfigException(ctx, "The global filter expression contains errors: " + msg);
            }
        }
        
        
        Predicate<NmeEntityId> canAcceptEntity;
        if(entities != null && entities.length > 0) {
            // The ids are collected into a set once, and the predicate is that set's contains
            // method; membership follows NmeEntityId equality.
            canAcceptEntity = Stream.of(entities).map(EntityFilterEntry::getEntityId).collect(Collectors.toSet())::contains;
        } else {
            // With no entity list, every id is reported as producible.
            canAcceptEntity = entityId -> Boolean.TRUE;
        }
        
        return new EntityFilterRuntime(getEntityEventFormat, filters, filterExpression, canAcceptEntity);
    }
    
    /**
     * Holds only compiled, read-only state. Per-context evaluation state lives in the sessions it
     * creates, so one runtime can back several sessions.
     */
    public static class EntityFilterRuntime {
        
        private final Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat;
        
        private final Map<NmeEntityId, IGeneralExpression> filters;
        private final IGeneralExpression filterExpression;
        
        private final Predicate<NmeEntityId> canAcceptEntity;

        private EntityFilterRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, Map<NmeEntityId, IGeneralExpression> filters,
                IGeneralExpression filterExpression, Predicate<NmeEntityId> canAcceptEntity) {
            this.getEntityEventFormat = getEntityEventFormat;
            this.filters = filters;
            this.filterExpression = filterExpression;
            this.canAcceptEntity = canAcceptEntity;
        }
        
        /**
         * Lets callers learn up front which entity ids can ever pass this filter.
         */
        public Predicate<NmeEntityId> isProduced() {
            return canAcceptEntity;
        }
        
        /**
         * Each call builds fresh expression instances from the same compiled expressions.
         */
        public EntityFilterSession createSession(IExpressionExecutionContext ctx) {
            return new EntityFilterSession(ctx);
        }
        
        public class EntityFilterSession {
            
            private final Map<NmeEntityId, IGeneralExpressionInstance> filters;
            
            private final IGeneralExpressionInstance filter;
            
            /**
             * Instantiates every per-entity expression and the global one, if present, for the
             * given execution context; the map is pre-sized to the compiled map.
             */
            private EntityFilterSession(IExpressionExecutionContext ctx) {
                filters = new HashMap<>(EntityFilterRuntime.this.filters.size());
                for(Entry<NmeEntityId, IGeneralExpression> entry : EntityFilterRuntime.this.filters.entrySet()) {
                    filters.put(entry.getKey(), entry.getValue().createInstance(ctx));
                }
                
                filter = EntityFilterRuntime.this.filterExpression == null ? null : EntityFilterRuntime.this.filterExpression.createInstance(ctx);
            }
            
            /**
             * Checks run in order: known entity, then global condition, then the entity's own
             * condition. Example: listed A with x > 5, listed B without an expression, and a
             * global g. An event of unlisted C gives a null format and returns false. Event B with
             * g true returns true because B has no condition. Event A with g true and x = 3
             * returns false.
             */
            public boolean accepted(IExpressionEvaluationContext ctx, INmeDataChangeEvent event) {
                if(EntityFilterRuntime.this.getEntityEventFormat.apply(event.getEntityId()) == null)
                    return false;
                
                if(filter != null) {
                    // The global condition is evaluated with the caller's evaluation context.
                    Boolean result = (Boolean)filter.evaluate(event.getData(), ctx);
                    // A null or non-true result rejects the event.
                    if(!Boolean.TRUE.equals(result)) 
                        return false;
                }
                
                // No entity has its own expression, so any event that reached this point passes.
                if(filters.isEmpty())
                    return true;
                
                IGeneralExpressionInstance condition = filters.get(event.getEntityId());
                // The entity is listed but has no expression of its own.
                if(condition == null)
                    return true;
                
                
                Boolean result = (Boolean)condition.evaluate(event.getData(), ctx);
                // A null result counts as rejection.
                return Boolean.TRUE.equals(result);
            }
        }
    }

}
