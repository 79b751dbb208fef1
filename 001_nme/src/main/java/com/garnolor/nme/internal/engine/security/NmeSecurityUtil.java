/*
 * Helpers shared by the secured accessors. wrapEach applies a record check lazily to a disposable
 * result. evaluateConditions tests a batch instance record against a tree of search parameters, in
 * which each group combines its members with AND or OR and each leaf compares one column value.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.persistence.INmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.internal.engine.model.trans.FindResultConvertor;

public class NmeSecurityUtil {

    /**
     * A secured accessor's check of one record read.
     */
    public interface INmeRecordWrapper<T> {
        T wrap(T record) throws NmeSecurityException;
    }

    /**
     * Passes each record of found through wrap as it is read; a refused record ends the iteration
     * with a RuntimeException around the NmeSecurityException. Disposing disposes found.
     */
    public static <T> INmeDisposableIterable<T> wrapEach(INmeDisposableIterable<T> found, INmeRecordWrapper<T> wrapper) {
        return new FindResultConvertor<>(found, record -> {
            try {
                return wrapper.wrap(record);
            } catch (NmeSecurityException e) {
                // The NmeSecurityException is kept as the cause, so callers can unwrap it from the
                // RuntimeException.
                throw new RuntimeException(e);
            }
        });
    }

    public static boolean evaluateConditions(NmeSearchParameters params, INmeBatchInstanceRecord record) {
        // A null or empty group imposes no condition and matches every record.
        if (params == null || params.count() == 0) {
            return true;
        }
        // AND starts from true and OR from false, so members can only narrow or widen the result;
        // && and || skip further evaluation once the outcome is fixed, though the loop still runs.
        boolean result = params.getOperator() == NmeLogicalOperator.AND;
        for (INmeSearchParameter param : params) {
            if (params.getOperator() == NmeLogicalOperator.AND) {
                result = result && evaluateSearchParam(param, record);
            } else if (params.getOperator() == NmeLogicalOperator.OR) {
                result = result || evaluateSearchParam(param, record);
            } else {
                // Reached only when the group has at least one member, so an empty group with any
                // operator still passes above.
                throw new IllegalArgumentException("Unknown logical operator");
            }
        }
        return result;
    }

    private static boolean evaluateSearchParam(INmeSearchParameter param, INmeBatchInstanceRecord record) {
        // Nested groups recurse, so conditions may be nested to any depth.
        if (param instanceof NmeSearchParameters) {
            NmeSearchParameters realParam = (NmeSearchParameters) param;
            return evaluateConditions(realParam, record);
        } else if (param instanceof NmeSearchParameter) {
            NmeSearchParameter realParam = (NmeSearchParameter) param;
            Object recordValue = record.getValue(realParam.getName());
            Object reocrdValueOld = record.getOldValue(realParam.getName());
            // A leaf matches only when both the current and the old value equal the parameter
            // value; for example status = A fails for a record changed from B to A.
            return ObjectUtils.objectsEqual(recordValue, realParam.getValue()) && ObjectUtils.objectsEqual(reocrdValueOld, realParam.getValue());
        } else {
            throw new IllegalArgumentException("Unknown type of SearchParameter");
        }
    }
}
