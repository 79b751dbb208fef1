/*
 * Table handle for the no-database layer that holds only its name and backs no stored rows.
 */
package com.garnolor.nme.persistence.csv.nodb;

import com.garnolor.nme.core.persistence.INmePersistentTable;

public class NoDbPersistentTable implements INmePersistentTable {

    private final String name;

    public NoDbPersistentTable(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
