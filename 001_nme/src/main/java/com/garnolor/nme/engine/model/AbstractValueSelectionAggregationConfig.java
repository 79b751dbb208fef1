/*
 * Aggregates a column by keeping one value: the first non-null value seen, later swapped only for
 * a non-null value that the subclass's shouldReplace accepts. Validation passes when the source is
 * null and otherwise requires equal source and target types.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeColumnBase;

import java.text.MessageFormat;

public abstract class AbstractValueSelectionAggregationConfig implements INmeValueAggregationConfig {

    /**
     * Called only with both arguments non-null; returning true makes newItem the new result.
     */
    protected abstract boolean shouldReplace(Object currentResult, Object newItem);

    @Override
    public INmeValueAccumulator createAcumulator() {
        return new SelectionAccumulator();
    }

    @Override
    public void validate(INmeColumnBase source, INmeColumnBase target, INmeConfigContext ctx) throws NmeConfigException {
        if (source == null) {
            return;
        }
        if (source.getType() == target.getType()) {
            return;
        }
        throw new NmeConfigException(ctx, MessageFormat.format("Column types of {0} ({1}) and {2} ({3}) do not match", source.getName(), source.getType(), target.getName(), target.getType()));
    }

    /**
     * Inner rather than static, so each accumulator calls shouldReplace on the configuration that
     * created it.
     */
    private class SelectionAccumulator implements INmeValueAccumulator {
        private Object result;

        @Override
        public void accumulate(Object value) {
            // The first non-null value is taken without asking shouldReplace, so leading nulls are
            // skipped: null, 5, 3 starts from 5.
            if (result == null) {
                result = value;
            } else if (value != null && shouldReplace(result, value)) {
                result = value;
            }
        }

        @Override
        public Object getResult() {
            return result;
        }

        @Override
        public void reset() {
            result = null;
        }

        @Override
        public void dispose() {
            result = null;
        }
    }
}
