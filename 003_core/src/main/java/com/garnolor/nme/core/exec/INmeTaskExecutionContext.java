/*
 * Per-task execution context handed to a task runnable. It carries the task id, type and identity,
 * a property map and a sink for stored data, and the run flags: persistence access mode, no-match
 * mode and metadata preservation.
 */
package com.garnolor.nme.core.exec;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;

import java.util.Map;

public interface INmeTaskExecutionContext {
    
    public void setPropperty(String key, String value);
    
    public void storeData(byte[] data);
    
    public Map<String, String> getProperties();
    
    public IIdentity getIdentity();
    
    public String getTypeId();
    
    public long getId();
    
    public NmeBatchPersistenceAccessMode getPersistenceAccessMode();
    
    /**
     * Sources without match data?
     */
    public boolean isNoMatchMode();

    /**
     * Keep metadata columns?
     */
    public boolean preserveMetadataColumns();

}
