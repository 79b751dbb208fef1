package com.garnolor.nme.core.model.flow;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataReceiver;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeModels;

import java.util.Map;
import java.util.Set;

/**
 * Main interface for creating {@link INmeDataModelFlow}.
 */
public interface INmeDataModelFlowConfig {

  /**
   * Creates {@link INmeDataModelFlow}.
   *
   * @param inmeModels Instance of {@link INmeModels}
   * @param executor   Executor of data model flow
   * @param context    Configuration context
   */
  INmeDataModelFlow create(INmeModels inmeModels, INmeExecutor executor, INmeConfigContext context);

  /**
   * Marker interface for data model flow
   */
  interface INmeDataModelFlow {

  }

  /**
   * Configures creation of {@link INmeFlowTransformerConfig.INmeFlowTransformer}.
   */
  interface INmeFlowTransformerConfig {

    /**
     * Creates {@link INmeFlowTransformer} that is responsible for transformation between
     * {@link com.garnolor.nme.core.events.process.INmeProcessEventFormat.INmeProcessEvent} and
     * {@link INmeBatchLoadDataReceiver}.
     *
     * @param modelContext Source's {@link INmeDataModel}
     * @param context      Configuration context
     * @return Mapper of events
     * @throws NmeConfigException Exception during creation of mapper
     */
    INmeFlowTransformer create(INmeDataModel modelContext, INmeConfigContext context) throws NmeConfigException;

    /**
     * Maps {@link com.garnolor.nme.core.events.process.INmeProcessEventFormat.INmeProcessEvent} to
     * {@link INmeBatchLoadDataReceiver}.
     */
    interface INmeFlowTransformer {

      /**
       * Maps event into data to be received.
       *
       * @param incomingEvent Incoming NME event
       * @return Map containing data in form of name of attributes/relationships and its value
       */
      Map<String, Object> map(INmeRecordEventBase incomingEvent);

      /**
       * Maps event into data and writes to receiver.
       *
       * @param incomingEvent Incoming event containing record data
       * @param dataReceiver  Receiver that consumes the NME event
       * @throws NmeException Exception raised during writing to receiver
       */
      void map2receiver(INmeDataChangeEventFormat.INmeDataChangeEvent incomingEvent,
          INmeBatchLoadDataReceiver dataReceiver) throws NmeException;

      /**
       * Returns target entities of transformer.
       */
      Set<INmeInstanceEntity> getTargetInstanceEntities();

    }

  }

}
