/*
 * Defines how an event handler is created from the data model, monitoring and configuration
 * context. The handler is then asked for one session per batch transaction and task context. A
 * session receives record change events through onChange and is finished through prepareCommit,
 * commit or rollback.
 */
package com.garnolor.nme.core.events;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;

import java.time.Instant;

public interface INmeEventHandlerConfig {
    interface INmeEventHandlerSession {
        /**
         * A session whose four methods do nothing and throw nothing, for cases where no per-batch
         * work is needed.
         */
        INmeEventHandlerSession DUMMY_SESSION = new INmeEventHandlerSession() {
            @Override
            public void prepareCommit() {
                //do nothing
            }

            @Override
            public void commit(Instant commitTimestamp) {
                //do nothing
            }

            @Override
            public void rollback() {
                //do nothing
            }

            @Override
            public void onChange(INmeRecordEventBase event) {
                //do nothing :)
            }
        };

        void prepareCommit() throws NmeException;

        /**
         * Unlike prepareCommit and rollback, commit declares no checked exception, so
         * implementations cannot report NmeException from it.
         */
        void commit(Instant commitTimestamp);

        void rollback() throws NmeException;

        void onChange(INmeRecordEventBase event) throws NmeException;
    }

    interface INmeEventHandler {

        default void start() {
            //do nothing by default
        }

        INmeEventHandlerSession createSession(INmeBatchTransactionBase batchTransaction, INmeTaskExecutionContext ctx) throws NmeException;

        /**
         * Unlike start, stop has no default, so every handler must implement it.
         */
        void stop() ;
    }

    INmeEventHandler initialize(INmeDataModel dataModel, INmeEventHandlerMonitoring monitoring, INmeConfigContext ctx) throws NmeConfigException;
}
