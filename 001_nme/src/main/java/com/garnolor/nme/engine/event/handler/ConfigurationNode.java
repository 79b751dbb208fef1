/*
 * Models a tree of entity ids that configures which entities are grouped together, where each node
 * keeps its entity, an optional relationship name to its parent, a parent link and a set of
 * children. Children are added only through createChildNode, which rejects an entity already found
 * below the root and enforces layer rules: within one layer a relationship name is required,
 * across layers it is forbidden, and a master entity may not sit under an instance entity.
 * flattenEntities gathers every id in a subtree.
 */
package com.garnolor.nme.engine.event.handler;

import com.garnolor.nme.core.model.NmeEntityId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

/*
 * Configuration tree of entities.
 * Each node of the tree represents entity by entity id and eventualy relationship to parent entity (if distinct entity is refered to its parent).
 * 
 */
public class ConfigurationNode {

    private final String relToParentName;

    private final NmeEntityId entity;

    /**
     * ConfigurationNode does not override equals or hashCode, so children are distinct by identity
     * and their iteration order is unspecified.
     */
    private final Set<ConfigurationNode> children = new HashSet<>();

    /**
     * Null only for the root node.
     */
    private final ConfigurationNode parent;

    public ConfigurationNode(NmeEntityId entity) {
        this(entity, null, null);
    }

    /**
     * Only the root constructor is public; child nodes come from createChildNode, which keeps the
     * parent link and the parent's children set consistent.
     */
    protected ConfigurationNode(NmeEntityId entity, String relToParentName, ConfigurationNode parent) {
        if (entity == null) {
            throw new IllegalArgumentException("Entity id of relationship to traverse to parent can't be null.");
        }
        this.relToParentName = relToParentName;
        this.entity = entity;
        this.parent = parent;
    }

    /**
     * @return relationship to parent entity name, empty in case of root node or when traversing between master and instance (each instance has master_id column)
     */
    protected Optional<String> getRelToParentName() {
        return Optional.ofNullable(relToParentName);
    }

    protected NmeEntityId getEntityId() {
        return entity;
    }

    protected Optional<ConfigurationNode> getParentNode() {
        return Optional.ofNullable(parent);
    }

    /**
     *
     * @return is leaf of configuration tree
     */
    protected boolean isLeaf() {
        return children.isEmpty();
    }

    protected Set<ConfigurationNode> getChildNodes() {
        return Collections.unmodifiableSet(children);
    }

    public ConfigurationNode createChildNode(NmeEntityId entity, String relToParentName) {
        // Searches the root's descendants, so a duplicate anywhere under the root is refused.
        if (getRoot().containsEntity(entity)) {
            throw new IllegalArgumentException("Tree already contains entity '" + entity + "'.");
        }
        // Layers are compared ignoring case.
        if (entity.getLayer().equalsIgnoreCase(getEntityId().getLayer())) {
            if (StringUtils.isBlank(relToParentName)) {
                throw new IllegalArgumentException("Name of relationship to traverse to parent entity in the same layer can't be empty.");
            }
        } else {
            // For example, a parent in layer "Instance" refuses a child in layer "master".
            if (getEntityId().getLayer().equalsIgnoreCase("instance") && entity.getLayer().equalsIgnoreCase("master")) {
                throw new IllegalArgumentException("Entity in master '" + entity + "'layer can't be grouped by entity in instance layer '" + getEntityId() + "'");
            }
            if (StringUtils.isNotBlank(relToParentName)) {
                throw new IllegalArgumentException("Name of relationship is only relevant when child and parent entity are in the same layer.");
            }
        }
        ConfigurationNode child = new ConfigurationNode(entity, relToParentName, this);
        children.add(child);
        return child;
    }

    protected ConfigurationNode getRoot() {
        if (parent == null) {
            return this;
        }
        // Recurses up the parent links until it reaches the node with no parent.
        return parent.getRoot();
    }

    public boolean containsEntity(NmeEntityId entity) {
        for (ConfigurationNode child : children) {
            // Depth-first search that checks only descendants, not the node it is called on.
            if (child.getEntityId().equals(entity) || child.containsEntity(entity)) {
                return true;
            }
        }
        return false;
    }

    public Set<NmeEntityId> flattenEntities() {
        if (children.isEmpty()) {
            // A leaf yields a singleton set holding only its own id.
            return Collections.singleton(entity);
        } else {
            // For root A with child B, and B with child C, this yields {A, B, C}.
            return Stream.concat(Stream.of(entity),
                    children.stream().map(ConfigurationNode::flattenEntities).flatMap(x -> x.stream()))
                    .collect(Collectors.toSet());
        }
    }
}
