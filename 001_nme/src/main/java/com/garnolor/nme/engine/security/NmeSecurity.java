/*
 * Configurable security driven by a security bean read from a file: the constructor builds the
 * audit writers and attribute fillers, and init builds the audit filters and the authorizator from
 * the data model. init must run before any action method, because both filters and authorizator
 * are unset until then. Each action first asks the authorizator; on denial an UNAUTHORIZED event
 * wrapping the denied action is written to every writer and NmeSecurityException is thrown. When
 * allowed, the first filter that accepts the action causes one event to be written to every
 * writer. Sessions repeat this per record, and stop closes the writers.
 */
package com.garnolor.nme.engine.security;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeAuditEvent;
import com.garnolor.nme.core.security.INmeAuditEventFiller;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.security.INmeAuditFilterConfig.INmeAuditFilter;
import com.garnolor.nme.core.security.INmeAuditWriterConfig;
import com.garnolor.nme.core.security.INmeAuditWriterConfig.INmeAuditWriter;
import com.garnolor.nme.core.security.INmeAuthorizationConfig.INmeAuthorizator;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.INmeSecurityWriteRestrictions;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.security.audit.NmeAuditEventBase;
import com.garnolor.nme.engine.security.audit.filters.AuditDefault;
import com.garnolor.nme.engine.security.auth.NmeNoAuthorization;
import com.garnolor.nme.internal.engine.security.NmeSecuredInstanceEntity;
import com.garnolor.nme.internal.engine.security.NmeSecuredMasterEntity;
import com.garnolor.nme.internal.engine.security.NmeSecuredOnlineTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NmeSecurity implements INmeSecurityEx {

    /**
     * Child context for the security file; its logger and file resolution are used for everything
     * built here.
     */
    private final INmeConfigContext configCtx;

    private final NmeSecurityBean securityBean;

    private ILogger logger;

    /**
     * Filled in the constructor; empty when no audit section exists, in which case audit() writes
     * nothing.
     */
    private final INmeAuditWriter[] auditWriters;

    /**
     * Assigned only in init; null before that, so every action method depends on init having run.
     */
    private INmeAuditFilter[] auditFilters;

    /**
     * Add extra attributes to every audit event built in this class; empty when audit is not
     * configured.
     */
    private INmeAuditEventFiller[] auditFillers;

    /**
     * Decides every access question; set in init, with NmeNoAuthorization when no authorization
     * section is configured.
     */
    private INmeAuthorizator authorizator;
    
    public NmeSecurity(String fileName, INmeConfigContext parentCtx) throws NmeConfigException {
        // The file name is resolved against the parent context, so relative names are found next
        // to the parent configuration.
        File f = parentCtx.resolveFile(fileName);
        this.configCtx = parentCtx.createLocalContext(f);
        this.logger = configCtx.getLogger();

        this.securityBean = NmeConfigUtil.setUpBean(f, new NmeSecurityBean(), configCtx);
        
        if (securityBean.getAudit() != null) {
            List<INmeAuditWriter> auditWriterList = new ArrayList<>();
            for (INmeAuditWriterConfig writerConfig : securityBean.getAudit().getWriters()) {
                auditWriterList.add(writerConfig.createWriter(configCtx));
            }
            // The array is sized to the writer config count, which equals the list size since one
            // writer is created per config.
            auditWriters = auditWriterList.toArray(new INmeAuditWriter[securityBean.getAudit().getWriters().length]);
            // An audit section with no writers fails the configuration check instead of silently
            // auditing nothing.
            NmeConfigUtil.assertTrue(auditWriters.length > 0, "Audit is configured but there are no writers defined", configCtx);
            
            auditFillers = securityBean.getAudit().getAdditionalAttributes();
        } else {
            // Without an audit section both arrays are empty, so events carry no filler attributes
            // and nothing is written.
            auditWriters = new INmeAuditWriter[0];
            auditFillers = new INmeAuditEventFiller[0];
        }
    }

    @Override
    public void init(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecuor) throws NmeConfigException {
        // Filters are built here rather than in the constructor because they need the data model,
        // batch interface and service executor.
        if (securityBean.getAudit() != null) {
            if (securityBean.getAudit().getEventFilters() != null) {
                List<INmeAuditFilter> auditFilterList = new ArrayList<>();
                for (INmeAuditFilterConfig filterConfig : securityBean.getAudit().getEventFilters()) {
                    auditFilterList.add(filterConfig.createFilter(dataModel, batchInterface, serviceExecuor, configCtx));
                }
                auditFilters = auditFilterList.toArray(new INmeAuditFilter[securityBean.getAudit().getEventFilters().length]);
                // An eventFilters element that is present but empty falls back to the default
                // filter, with a warning.
                if (auditFilters.length < 1) {
                    logger.warn("Element audit/eventFilters is present but no event filter is defined, default filtering will be used.");
                    auditFilters = new INmeAuditFilter[] { AuditDefault.FILTER };
                }
            } else {
                // Audit configured without an eventFilters element also uses the default filter
                // alone.
                auditFilters = new INmeAuditFilter[] { AuditDefault.FILTER };
            }
            
        } else {
            // With no audit section there are no filters, so no allowed action is ever audited.
            auditFilters = new INmeAuditFilter[0];
        }
        
        if (securityBean.getAuthorization() != null) {
            authorizator = securityBean.getAuthorization().createAuthorizator(dataModel, batchInterface, serviceExecuor, configCtx);
        } else {
            authorizator = NmeNoAuthorization.AUTHORIZATOR;
        }
    }
    
    @Override
    public void stop() {
        // Closes each writer created in the constructor; none exist if audit is not configured.
        for (INmeAuditWriter writer : auditWriters) {
            writer.close();
        }
    }
    
    @Override
    public INmeOnlineTransaction secureTransaction(INmeOnlineTransaction transaction, INmeServiceRequestInfo requestInfo) {
        // The wrapper keeps a reference to this object and the request info so later operations on
        // the transaction can be checked.
        return new NmeSecuredOnlineTransaction(transaction, this, requestInfo);
    }
    
    @Override
    public void actionRunBatch(INmeBatchOperation batchOp, NmeTaskMetadata taskMetadata) throws NmeSecurityException {
        // The identity comes from the task's source. On denial unauthorized throws, so the audit
        // loop below is skipped.
        if (!authorizator.canRunBatch(taskMetadata.getTaskSource().getIdentity(), batchOp, taskMetadata)) {
            unauthorized(new NmeAuditEventRunBatch(taskMetadata));
        }
        
        // At most one event per action: the loop stops at the first accepting filter. For example,
        // with filters A and B both accepting, one event is written, not two.
        for (INmeAuditFilter filter : auditFilters) {
            if (filter.shouldAuditRunBatch(taskMetadata.getTaskSource().getIdentity(), batchOp, taskMetadata)) {
                audit(new NmeAuditEventRunBatch(taskMetadata));
                break;
            }
        }
    }
    
    @Override
    public void actionCallService(INmeServiceRequestInfo requestInfo, INmeService service) throws NmeSecurityException {
        // Same order as for batches: authorize first, then audit once if any filter accepts.
        if (!authorizator.canCallService(requestInfo.getIdentity(), service)) {
            unauthorized(new NmeAuditEventCallService(requestInfo, service));
        }

        for (INmeAuditFilter filter : auditFilters) {
            if (filter.shouldAuditCallService(requestInfo.getIdentity(), service)) {
                audit(new NmeAuditEventCallService(requestInfo, service));
                break;
            }
        }
    }

    @Override
    public INmeSecurity.INmeSecurityReadSession actionReadEntity(INmeServiceRequestInfo requestInfo, INmeEntityBase entity) throws NmeSecurityException {
        // Only NO_ACCESS is a denial; any other restriction is accepted and handed to the session.
        INmeSecurityReadRestrictions restrictions = authorizator.getReadEntityRestrictions(requestInfo.getIdentity(), entity);
        if (restrictions == INmeSecurityReadRestrictions.NO_ACCESS) {
            unauthorized(new NmeAuditEventReadEntity(requestInfo, entity));
        }
        return new NmeSecurityReadSession(requestInfo, restrictions);
    }
    
    @Override
    public INmeSecurity.INmeSecurityWriteSession actionWriteEntity(INmeServiceRequestInfo requestInfo, INmeInstanceEntity entity) throws NmeSecurityException {
        // Three outcomes: NO_ACCESS throws, FULL_ACCESS gets a session without per-record checks,
        // and anything else gets a session that checks each record.
        INmeSecurityWriteRestrictions restrictions = authorizator.getWriteEntityRestrictions(requestInfo.getIdentity(), entity);
        if (restrictions == INmeSecurityWriteRestrictions.NO_ACCESS) {
            unauthorized(new NmeAuditEventWriteType(requestInfo, entity));
        }
        if (restrictions == INmeSecurityWriteRestrictions.FULL_ACCESS) {
            return new NmeSecurityWriteSession(requestInfo);
        }
        return new NmeSecurityRestrictedWriteSession(requestInfo, restrictions);
    }
    
    /**
     * The master-entity overload asks the authorizator nothing and returns an unrestricted session
     * that still audits each record.
     */
    public INmeSecurity.INmeSecurityWriteSession actionWriteEntity(INmeServiceRequestInfo requestInfo, INmeMasterEntity entity) {
        return new NmeSecurityWriteSession(requestInfo);
    }
    
    /**
     * Inner class, so it uses the enclosing object's audit filters and writers.
     */
    private class NmeSecurityReadSession implements INmeSecurity.INmeSecurityReadSession {

        private final INmeServiceRequestInfo requestInfo;
        private final INmeSecurityReadRestrictions restrictions;
        
        public NmeSecurityReadSession(INmeServiceRequestInfo requestInfo, INmeSecurityReadRestrictions restrictions) {
            this.requestInfo = requestInfo;
            this.restrictions = restrictions;
        }

        @Override
        public INmeSecurityReadRestrictions getRestrictions() {
            return restrictions;
        }

        @Override
        public void actionReadRecord(INmeRecordBase record) {
            for (INmeAuditFilter filter : auditFilters) {
                if (filter.shouldAuditReadRecord(requestInfo.getIdentity(), record)) {
                    audit(new NmeAuditEventReadRecord(requestInfo, record));
                    break;
                }
            }
        }
        
    }
    
    private class NmeSecurityWriteSession implements INmeSecurity.INmeSecurityWriteSession {
        
        private final INmeServiceRequestInfo requestInfo;
        
        public NmeSecurityWriteSession(INmeServiceRequestInfo requestInfo) {
            this.requestInfo = requestInfo;
        }
        
        @Override
        public void actionWriteRecord(INmeBatchInstanceRecord record) {
            for (INmeAuditFilter filter : auditFilters) {
                if (filter.shouldAuditWriteRecord(requestInfo.getIdentity(), record)) {
                    audit(new NmeAuditEventWriteRecord(requestInfo, record));
                    break;
                }
            }
        }
        
    }
    
    private class NmeSecurityRestrictedWriteSession implements INmeSecurity.INmeSecurityWriteSession {
        
        private final INmeServiceRequestInfo requestInfo;
        private final INmeSecurityWriteRestrictions restrictions;
        
        public NmeSecurityRestrictedWriteSession(INmeServiceRequestInfo requestInfo, INmeSecurityWriteRestrictions restrictions) {
            this.requestInfo = requestInfo;
            this.restrictions = restrictions;
        }
        
        @Override
        public void actionWriteRecord(INmeBatchInstanceRecord record) throws NmeSecurityException {
            
            // A record that the restrictions reject throws before the audit loop, so it appears
            // only as an UNAUTHORIZED event.
            if (!restrictions.canWriteRecord(record)) {
                unauthorized(new NmeAuditEventWriteRecord(requestInfo, record));
            }
            
            for (INmeAuditFilter filter : auditFilters) {
                if (filter.shouldAuditWriteRecord(requestInfo.getIdentity(), record)) {
                    audit(new NmeAuditEventWriteRecord(requestInfo, record));
                    break;
                }
            }
        }
        
    }
    
    private void audit(INmeAuditEvent event) {
        // Each event goes to every writer in configuration order.
        for (INmeAuditWriter auditWriter : auditWriters) {
            auditWriter.write(event);
        }
    }

    /**
     * Always throws. The UNAUTHORIZED event is written whatever the filters say, and the exception
     * carries the original event, not the wrapper.
     */
    private void unauthorized(INmeAuditEvent event) throws NmeSecurityException {
        audit(new NmeAuditEventUnauthorized(event));
        throw new NmeSecurityException(event);
    }
    
    private class NmeAuditEventUnauthorized extends NmeAuditEventBase {
        
        public NmeAuditEventUnauthorized(INmeAuditEvent event) {
            super(event, INmeAuditEvent.NmeAuditEventType.UNAUTHORIZED);
            // EVENT holds the denied event in map form, so the whole denied action is recorded
            // inside this one event.
            setAttribute("EVENT", event.asMap());
        }
    }
    
    private class NmeAuditEventRunBatch extends NmeAuditEventBase {
        
        public NmeAuditEventRunBatch(NmeTaskMetadata taskMetadata) {
            super(taskMetadata.getTaskSource().getServiceRequestInfo(), INmeAuditEvent.NmeAuditEventType.RUN_BATCH);
            
            setAttribute("TYPE", taskMetadata.getType().name());
            setAttribute("TYPEID", taskMetadata.getTypeId());
            setAttribute("NAME", taskMetadata.getName());
            setAttribute("TASK_SOURCE", taskMetadata.getTaskSource().getName());
            // A copy of the task source attributes, so fillers add to this event without changing
            // the task source's own map.
            Map<String, Object> tsrcAttrs = new HashMap<>(taskMetadata.getTaskSource().getAttributes());
            for (INmeAuditEventFiller filler : auditFillers) {
                // Unlike the other events, filler output goes into the nested
                // TASK_SOURCE_ATTRIBUTES map rather than onto the event itself.
                filler.fill((name, attr) -> tsrcAttrs.put(name, attr), taskMetadata.getTaskSource().getServiceRequestInfo());
            }
            setAttribute("TASK_SOURCE_ATTRIBUTES", tsrcAttrs);
        }
        
    }
    
    private class NmeAuditEventCallService extends NmeAuditEventBase {
        
        public NmeAuditEventCallService(INmeServiceRequestInfo requestInfo, INmeService service) {
            super(requestInfo, INmeAuditEvent.NmeAuditEventType.CALL_SERVICE);
            
            setAttribute("GROUP", service.getGroup());
            setAttribute("NAME", service.getName());
            for (INmeAuditEventFiller filler : auditFillers) {
                // The event itself receives the filler's attributes, next to GROUP and NAME.
                filler.fill(this, requestInfo);
            }
        }
        
    }
    
    private class NmeAuditEventReadRecord extends NmeAuditEventBase {

        public NmeAuditEventReadRecord(INmeServiceRequestInfo requestInfo, INmeRecordBase record) {
            super(requestInfo, INmeAuditEvent.NmeAuditEventType.READ_RECORD);
            
            // The id is stored as text, e.g. record id 42 becomes "42".
            setAttribute("ID", Long.toString(record.getId()));
            
            // Attributes depend on the record kind: instance records add SOURCE_ID, master records
            // add MASTER_VIEW, and other kinds keep only ID plus filler attributes.
            if (record instanceof INmeInstanceRecord) {
                setAttribute("SOURCE_ID", record.getValue("source_id"));
                setAttribute("ENTITY", record.getEntity().getName());
                setAttribute("LAYER", "instance");
            } else if (record instanceof INmeMasterRecord) {
                setAttribute("LAYER", "master");
                setAttribute("ENTITY", record.getEntity().getName());
                setAttribute("MASTER_VIEW", ((INmeMasterRecord)record).getEntity().getView().getName());
            }
            
            for (INmeAuditEventFiller filler : auditFillers) {
                filler.fill(this, requestInfo);
            }
        }
        
    }

    private class NmeAuditEventWriteRecord extends NmeAuditEventBase {

        public NmeAuditEventWriteRecord(INmeServiceRequestInfo requestInfo, INmeBatchInstanceRecord record) {
            super(requestInfo, INmeAuditEvent.NmeAuditEventType.WRITE_RECORD);
            
            setAttribute("ID", Long.toString(record.getId()));
            setAttribute("SOURCE_ID", record.getValue("source_id"));
            setAttribute("ENTITY", record.getEntity().getName());
            // Source system and origin name both come from the record's origin id.
            setAttribute("SOURCE_SYSTEM", record.getOriginId().getSystem());
            setAttribute("ORIGIN", record.getOriginId().getName());
            setAttribute("CHANGE_TYPE", record.getActivityChangeType());
            
            for (INmeAuditEventFiller filler : auditFillers) {
                filler.fill(this, requestInfo);
            }
        }
        
    }
    
    private class NmeAuditEventReadEntity extends NmeAuditEventBase {
        
        public NmeAuditEventReadEntity(INmeServiceRequestInfo requestInfo, INmeEntityBase type) {
            // Built only when an entity read is denied, so it appears only inside an UNAUTHORIZED
            // event.
            super(requestInfo, INmeAuditEvent.NmeAuditEventType.READ_TYPE);
            
            setAttribute("ENTITY", type.getName());
            for (INmeAuditEventFiller filler : auditFillers) {
                filler.fill(this, requestInfo);
            }
        }
        
    }
    
    private class NmeAuditEventWriteType extends NmeAuditEventBase {
        
        /**
         * Built only when write access to an instance entity is denied with NO_ACCESS.
         */
        public NmeAuditEventWriteType(INmeServiceRequestInfo requestInfo, INmeInstanceEntity type) {
            super(requestInfo, INmeAuditEvent.NmeAuditEventType.WRITE_TYPE);
            
            setAttribute("ENTITY", type.getName());
            for (INmeAuditEventFiller filler : auditFillers) {
                filler.fill(this, requestInfo);
            }
        }
        
    }

    public INmeMasterEntity secureEntity(INmeMasterEntity entity, IIdentity identity) {
        // The restrictions are fixed for this identity when the entity is wrapped. Unlike
        // actionReadEntity, NO_ACCESS does not throw here; it is passed to the wrapper.
        INmeSecurityReadRestrictions restrictions = authorizator.getReadEntityRestrictions(identity, entity);
        return new NmeSecuredMasterEntity(entity, this, identity, restrictions);
    }
    
    public INmeInstanceEntity secureEntity(INmeInstanceEntity entity, IIdentity identity) {
        // Same as the master-entity overload, with the instance-entity wrapper.
        INmeSecurityReadRestrictions restrictions = authorizator.getReadEntityRestrictions(identity, entity);
        return new NmeSecuredInstanceEntity(entity, this, identity, restrictions);
    }

}
