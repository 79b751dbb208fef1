/*
 * Holds four read-only override flags, either all false from the no-argument constructor or copied
 * from a bean, with the table flag derived rather than read.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.internal.engine.model.beans.OverridableBean;

public class NmeOverridable implements INmeOverridableEntity.INmeOverridable {

    private final boolean table;
    private final boolean data;
    private final boolean matching;
    private final boolean activity;

    public NmeOverridable() {
        this.data = false;
        this.matching = false;
        this.activity = false;
        this.table = false;
    }

    public NmeOverridable(OverridableBean bean) {
        this.data = bean.isData();
        this.matching = bean.isMatching();
        this.activity = bean.isActivity();
        // Table is true whenever any of data, matching or activity is set; a bean with only
        // matching set gives table true.
        this.table = this.data || this.matching || this.activity;
    }

    @Override
    public boolean table() {
        return table;
    }

    @Override
    public boolean data() {
        return data;
    }

    @Override
    public boolean matching() {
        return matching;
    }

    @Override
    public boolean activity() {
        return activity;
    }
}
