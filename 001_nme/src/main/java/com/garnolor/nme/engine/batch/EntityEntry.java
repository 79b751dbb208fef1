package com.garnolor.nme.engine.batch;

/**
 * <p>Entry naming one entity of a batch operation.</p>
 */
public class EntityEntry {

    /** Name of the entity */
    private String name;

    /**
     * <p>Getter for the field <code>name</code>.</p>
     *
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * <p>Setter for the field <code>name</code>.</p>
     *
     * @param name Name
     */
    public void setName(String name) {
        // Stored as given; null and empty names are not rejected here.
        this.name = name;
    }
}
