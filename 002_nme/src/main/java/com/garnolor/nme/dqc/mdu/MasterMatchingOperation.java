/*
 * A master-entity consolidation action in which every member returns an empty value. It declares
 * no required or provided actions, lists no read or written entities and has no restart columns.
 * Both execute methods return without using their arguments.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class MasterMatchingOperation implements INmeConsolidationAction {
    public MasterMatchingOperation(INmeMasterEntity entity, INmeConfigContext ctx) {
    }

    @Override
    public Set<String> getRequiredActions() {
        // An empty set means this action names no other action that it requires.
        return Collections.emptySet();
    }

    @Override
    public Set<String> getProvidedActions() {
        return Collections.emptySet();
    }

    /**
     * This returns without touching the batch transaction or reporting progress.
     */
    @Override
    public void execute(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {

    }

    @Override
    public void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException {

    }

    @Override
    public Collection<INmeEntityBase> getReadEntities() {
        return Collections.emptyList();
    }

    @Override
    public Collection<INmeEntityBase> getWrittenEntities() {
        return Collections.emptyList();
    }

    @Override
    public NmeRestartColumnPair[] getRestartColumns() {
        // A new zero-length array is returned on each call.
        return new NmeRestartColumnPair[0];
    }
}
