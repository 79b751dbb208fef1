/*
 * Builds write checks for batch instance records from a set of allowed source systems and a group
 * of column conditions, and combines several such checks. createInstance picks the smallest
 * checker that covers the inputs, joining a source-system check and a condition check with AND
 * when both are present. combineWriteRestrictions joins whole checkers with OR. Each checker
 * answers canWriteRecord from the record's origin system or from its new values and, except for
 * inserts, its old values.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.persistence.INmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurityWriteRestrictions;

import java.util.List;
import java.util.Set;

public class NmeSecurityWriteRestrictions implements INmeSecurityWriteRestrictions {

    private final INmeSecurityWriteRestrictions sourceSystemRestrictions;
    private final INmeSecurityWriteRestrictions conditionsRestrictions;

    /**
     * Built only by createInstance when both source systems and conditions are present, and both
     * parts must pass.
     */
    private NmeSecurityWriteRestrictions(INmeSecurityWriteRestrictions sourceSystemRestrictions,
                                         INmeSecurityWriteRestrictions conditionsRestrictions) {
        this.sourceSystemRestrictions = sourceSystemRestrictions;
        this.conditionsRestrictions = conditionsRestrictions;
    }

    @Override
    public boolean canWriteRecord(INmeBatchInstanceRecord record) {
        // The condition check runs only when the source-system check has passed.
        return sourceSystemRestrictions.canWriteRecord(record) && conditionsRestrictions.canWriteRecord(record);
    }

    public static INmeSecurityWriteRestrictions createInstance(Set<INmeSourceSystem> sourceSystems, NmeSearchParameters conditions) {
        // Both inputs must be non-null since isEmpty is called on each; with nothing to check, the
        // shared FULL_ACCESS instance is returned.
        if (sourceSystems.isEmpty() && conditions.isEmpty()) {
            return INmeSecurityWriteRestrictions.FULL_ACCESS;
        }
        if (conditions.isEmpty()) {
            return createSourceSystemRestrictions(sourceSystems);
        }
        if (sourceSystems.isEmpty()) {
            return new NmeSecurityParamsRestrictions(conditions);
        }
        // Only when both inputs are present is the two-part AND checker built.
        INmeSecurityWriteRestrictions ssr = createSourceSystemRestrictions(sourceSystems);
        INmeSecurityWriteRestrictions cr = new NmeSecurityParamsRestrictions(conditions);
        return new NmeSecurityWriteRestrictions(ssr, cr);
    }

    private static INmeSecurityWriteRestrictions createSourceSystemRestrictions(Set<INmeSourceSystem> sourceSystems) {
        // One system gets an identity comparison with the record's origin system, while several
        // use Set.contains, which relies on the systems' equals and hashCode.
        if (sourceSystems.size() == 1) {
            return new NmeSecuritySystemRestrictions(sourceSystems.iterator().next());
        }
        return new NmeSecuritySystemsRestrictions(sourceSystems);
    }

    public static INmeSecurityWriteRestrictions combineWriteRestrictions(List<INmeSecurityWriteRestrictions> restrictions) {
        // The list is kept as given; one granting entry is enough, and an empty list refuses every
        // write.
        return new NmeSecurityCompositeRestrictions(restrictions);
    }

    private static class NmeSecuritySystemRestrictions implements INmeSecurityWriteRestrictions {

        private final INmeSourceSystem sourceSystem;

        public NmeSecuritySystemRestrictions(INmeSourceSystem sourceSystem) {
            this.sourceSystem = sourceSystem;
        }

        @Override
        public boolean canWriteRecord(INmeBatchInstanceRecord record) {
            // Uses ==, so the record's system must be the very same object as the configured one.
            return record.getOriginId().getSystem() == sourceSystem;
        }
    }

    private static class NmeSecuritySystemsRestrictions implements INmeSecurityWriteRestrictions {

        private final Set<INmeSourceSystem> sourceSystems;

        public NmeSecuritySystemsRestrictions(Set<INmeSourceSystem> sourceSystems) {
            this.sourceSystems = sourceSystems;
        }

        @Override
        public boolean canWriteRecord(INmeBatchInstanceRecord record) {
            return sourceSystems.contains(record.getOriginId().getSystem());
        }
    }

    private static class NmeSecurityParamsRestrictions implements INmeSecurityWriteRestrictions {

        // We will try to support only NmeSearchParameter with AND between them
        private final NmeSearchParameter[] paramArray;

        public NmeSecurityParamsRestrictions(NmeSearchParameters params) {
            // The array is sized from count(), which must agree with the number of members the
            // loop yields.
            paramArray = new NmeSearchParameter[params.count()];
            int index = 0;
            for (INmeSearchParameter param : params) {
                // Nested groups are rejected here at construction, so canWriteRecord only ever
                // sees leaf parameters.
                if (!(param instanceof NmeSearchParameter)) {
                    // TODO Security: initialization time / other exception?
                    throw new IllegalArgumentException("");
                }
                paramArray[index] = (NmeSearchParameter) param;
                index++;
            }
        }

        @Override
        public boolean canWriteRecord(INmeBatchInstanceRecord record) {
            // TODO Security: Implement functionality to evaluate NmeSearchParameters
            if (record.getChangeType() == RecordChangeType.INSERT) {
                // An insert has no prior state, so only the new values are compared.
                for (NmeSearchParameter param : paramArray) {
                    Object recordValue = record.getValue(param.getName());
                    if (!ObjectUtils.objectsEqual(recordValue, param.getValue())) {
                        return false;
                    }
                }
            } else {
                // For other change types both the new and the old value must equal the parameter;
                // with region = EU, an update from EU to US is refused, and so is one from US to
                // EU.
                for (NmeSearchParameter param : paramArray) {
                    Object recordValue = record.getValue(param.getName());
                    Object reocrdValueOld = record.getOldValue(param.getName());
                    if (!(ObjectUtils.objectsEqual(recordValue, param.getValue())
                            && ObjectUtils.objectsEqual(reocrdValueOld, param.getValue()))) {
                        return false;
                    }
                }
            }
            // Every parameter matched; an empty parameter array would allow every record.
            return true;
        }
    }

    private static class NmeSecurityCompositeRestrictions implements INmeSecurityWriteRestrictions {

        private final List<INmeSecurityWriteRestrictions> restrictions;

        public NmeSecurityCompositeRestrictions(List<INmeSecurityWriteRestrictions> restrictions) {
            this.restrictions = restrictions;
        }

        @Override
        public boolean canWriteRecord(INmeBatchInstanceRecord record) {
            // Checks run in list order and stop at the first one that grants the write.
            for (INmeSecurityWriteRestrictions r : restrictions) {
                if (r.canWriteRecord(record)) {
                    return true;
                }
            }
            return false;
        }
    }
}
