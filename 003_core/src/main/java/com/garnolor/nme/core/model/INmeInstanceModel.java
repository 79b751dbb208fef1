package com.garnolor.nme.core.model;

import java.util.Collection;

/**
 * NME Instance data model base marker interface, defines basic properties.
 */
public interface INmeInstanceModel {

    /**
     * Returns entities defined on this instance model.
     *
     * @return collection of entities
     */
    Collection<INmeInstanceEntity> getEntities();

    /**
     * Returns instance entity of given name.
     *
     * @param name name of entity
     * @return instance entity
     */
    INmeInstanceEntity getEntity(String name);

    /**
     * Returns all origin systems.
     *
     * @return collection of origin systems
     */
    Collection<INmeSourceSystem> getSourceSystems();

    /**
     * Returns origin system by name.
     *
     * @param name system name
     * @return origin system with given name or null if not exists
     */
    INmeSourceSystem getSourceSystemByName(String name);

    /**
     * Returns match proposal entities defined on this instance model.
     *
     * @return collection of proposal entities
     */
    Collection<INmeMatchProposalEntity> getMatchProposalEntities();

    /**
     * Returns match proposal entity with given name.
     *
     * @param name name of entity
     * @return match proposal entity
     */
    INmeMatchProposalEntity getMatchProposalEntity(String name);
}
