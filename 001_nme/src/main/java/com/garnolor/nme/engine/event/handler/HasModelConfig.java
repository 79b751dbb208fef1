/*
 * Builds ConfigurationNode trees from configured Entity trees through default methods, checking
 * each entity against the data model. createGroupingConfiguration walks an entity and then its
 * children depth first. The top entity becomes a root node. Each child becomes a child node of its
 * parent's node through createChildNode, once its model type and grouping relationship have been
 * validated. Both createConfigurationNode variants skip the given root itself and start from its
 * first child entity. Every validation failure is an IllegalStateException, and it aborts building
 * the whole tree.
 */
package com.garnolor.nme.engine.event.handler;

import com.garnolor.nme.core.events.Entity;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeRelationshipBase;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Model config extractor
 *
 */
public interface HasModelConfig {

    /**
     * Extracts configuration from model
     * @param model data model
     * @param root root entity
     * @return configuration node
     */
    default ConfigurationNode createConfigurationNode(INmeDataModel model, Entity root) {
        // The single-root variant accepts exactly one child; zero or two children both fail.
        if (root.getChildEntities().length != 1) {
            throw new IllegalStateException("Root entity should have only ony child entity.");
        }

        return this.createGroupingConfiguration(model, root.getChildEntities()[0], null);
    }

    /**
     * Extracts configuration from model for all entities
     * @param model data model
     * @param roots array of roots
     * @return configuration nodes
     */
    default Collection<ConfigurationNode> createConfigurationNode(INmeDataModel model, Entity[] roots) {

        // Unlike the single-root variant, the child count is not checked here.
        Collection<ConfigurationNode> rootNodes = new ArrayList<>();

        for(Entity root : roots) {
            // Only the first child is used and any further children are ignored; a root with no
            // children throws ArrayIndexOutOfBoundsException.
            root = root.getChildEntities()[0];
            rootNodes.add(this.createGroupingConfiguration(model, root, null));
        }

        return rootNodes;
    }

    /**
     * Generates a ConfigurationNode from the entity (mainly its childs) and its parent node
     */
    default ConfigurationNode createGroupingConfiguration(INmeDataModel model, Entity entity, ConfigurationNode parentNode) {
        // The model lookup uses the id's master view rather than the view given on the entity.
        NmeEntityId entityId = NmeEntityId.create(entity.getName(), entity.getLayer(), entity.getView());
        INmeEntityBase entityType = model
                .findEntity(entityId.getName(), entityId.getLayer(), entityId.getMasterView())
                .orElseThrow(() -> new IllegalStateException(
                        "Type '" + entityId + "' does not exist in model."));
        ConfigurationNode node;
        // A null parent marks the top of a tree, so none of the relationship checks apply to it.
        if (parentNode == null) {
            node = new ConfigurationNode(entityId);
        } else {
            // The parent's model type is looked up again from the id stored in the parent node.
            INmeEntityBase parentEntityType = model.findEntity(
                    parentNode.getEntityId().getName(),
                    parentNode.getEntityId().getLayer(),
                    parentNode.getEntityId().getMasterView())
                    .orElseThrow(() -> new IllegalStateException(
                            "Type '" + entityId + "' does not exist in model."));

            // Contract of grouping:
            // Master can't be subordinate to instance
            if (entityType instanceof INmeMasterEntity
                    && parentEntityType instanceof INmeInstanceEntity) {
                // A master under an instance parent is rejected, while an instance under a master
                // parent passes and skips the same-type checks below.
                throw new IllegalStateException(
                        "Master entity '" + entityType.getName()
                                + "' can't be grouped be instance entity ('"
                                + parentEntityType.getName() + "').");
            }

            // If entities are of same entity type,
            // grouping relationship has to be specified.
            // We expect that it is link between IDs. It must not be backward.
            if (entityType.getClass().equals(parentEntityType.getClass())) {
                // These checks run only when both model types have the same class, for example a
                // master entity grouped under another master entity.
                String relationshipName = entity.getRelationshipName();
                if (StringUtils.isBlank(relationshipName)) {
                    throw new IllegalStateException("Relationship between entity "
                            + "in same layer can't be empty.");
                }

                // The relationship is looked up on the child's type, not on the parent's.
                INmeRelationshipBase relationship = entityType.getRelationshipByName(relationshipName);
                if (relationship == null) {
                    throw new IllegalStateException("Relationship '" + relationshipName
                            + "' not found between entities '" + entityType.getName()
                            + "' and '" + parentEntityType.getName() + "'.");
                }

                if (relationship.isBackward()) {
                    throw new IllegalStateException("Relationship '" + relationshipName
                            + "' between entities '" + entityType.getName()
                            + "' and '" + parentEntityType.getName()
                            + "' should not be backward.");
                }

                // The comparison ignores case, so "ID" or "Source_Id" pass, while any other parent
                // key column fails.
                if (!(relationship.getParentKeyColumn().equalsIgnoreCase("source_id") ||
                        relationship.getParentKeyColumn().equalsIgnoreCase("id"))) {
                    throw new IllegalStateException("Relationship '" + relationshipName
                            + "' between entities '" + entityType.getName()
                            + "' and '" + parentEntityType.getName()
                            + "' should point to 'source_id' or 'id'.");
                }
            }

            // The relationship name is passed even when the types differ, so it may be blank in
            // that case.
            node = parentNode
                    .createChildNode(entityId, entity.getRelationshipName());
        }

        // Children are processed only after their parent's node exists. The node each recursive
        // call returns is not kept here, so the tree is reachable only through what
        // createChildNode records on the parent.
        for (Entity childEntity : entity.getChildEntities()) {
            this.createGroupingConfiguration(model, childEntity, node);
        }

        return node;
    }
}
