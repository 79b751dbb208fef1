/*
 * Wraps a record so that column reads pass through a per-column check, while every other accessor
 * forwards to the wrapped record unchanged.
 */
package com.garnolor.nme.core.helper;

import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.function.Function;

public class NmeSecuredRecord implements INmeRecordBase {
    private final INmeRecordBase delegate;
    /**
     * Maps a column name to whether it may be read; only Boolean.FALSE counts as a denial.
     */
    private final Function<String, Boolean> security;
    /**
     * Returned from getValue instead of the real value when a column is denied.
     */
    private final Object deniedResult;

    public NmeSecuredRecord(INmeRecordBase delegate, Function<String, Boolean> security, Object deniedResult) {
        this.delegate = delegate;
        this.security = security;
        this.deniedResult = deniedResult;
    }


    @Override
    public long getId() {
        return delegate.getId();
    }

    @Override
    public INmeOnlineTransaction getTransaction() {
        return delegate.getTransaction();
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    @Override
    public INmeRecordMetadata getMetadata() {
        return delegate.getMetadata();
    }

    @Override
    public INmeEntityBase getEntity() {
        return delegate.getEntity();
    }

    @Override
    public Object getValue(final String columnName) {
        // Comparing with Boolean.FALSE lets a null answer fall through to the real value, e.g.
        // apply("price") returning null still reads the delegate's price.
        if(Boolean.FALSE.equals(security.apply(columnName))) {
            return deniedResult;
        }
        return delegate.getValue(columnName);
    }

    @Override
    public String toString() {
        return "INmeRecordBase(" + getEntity().getName() + ", id = " + getId() + ")";
    }

}
