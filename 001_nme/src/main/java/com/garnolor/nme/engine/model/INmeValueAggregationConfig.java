package com.garnolor.nme.engine.model;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeColumnBase;

/**
 * Aggregation of many values into one; each accumulator is used as reset, then accumulate calls,
 * then getResult.
 */
public interface INmeValueAggregationConfig {

    /** Whether the Aggregation is compatible with the source and target column definitions 
     * @throws NmeConfigException if the combination of column definitions is not correct
     */
    void validate(INmeColumnBase source, INmeColumnBase target, INmeConfigContext ctx) throws NmeConfigException;

    /**
     * Each call returns a new accumulator holding its own state.
     */
    INmeValueAccumulator createAcumulator();

    public static interface INmeValueAccumulator extends IDisposableHandler {

        void reset();

        void accumulate(Object value);

        Object getResult();
    }
}
