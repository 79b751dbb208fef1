/*
 * Builds a tree of entity descriptors, each with a relationship name, view, name and a layer that
 * is either instance or master. Children can be attached with or without a layer; setMaster and
 * setInstance stamp one, and setLayer pushes it down the subtree. The first layer a node receives
 * is the one it keeps.
 */
package com.garnolor.nme.core.events;

import java.util.ArrayList;
import java.util.Arrays;

public class Entity {
    private enum Layer {
        INSTANCE("instance"),
        MASTER("master");

        final String layerName;

        Layer(String layerName) {
            this.layerName = layerName;
        }

        public String getLayerName() {
            return layerName;
        }
    }

    /**
     * Stays null until a parent stamps a layer, and getLayer throws NullPointerException while it
     * is null.
     */
    private Layer layer = null;
    private String relationshipName;
    private String view;
    private String entity;
    private ArrayList<Entity> entityRecursion = new ArrayList<>();

    public String getLayer() {
        return layer.getLayerName();
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public String getView() {
        return view;
    }

    public String getName() {
        return entity;
    }

    public Entity[] getChildEntities() {
        return entityRecursion.toArray(new Entity[0]);
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public void setName(String entity) {
        this.entity = entity;
    }

    public void setView(String view) {
        this.view = view;
    }

    /**
     * Adds a child without touching its layer, unlike setMaster and setInstance.
     */
    public void setEntity(Entity childEntity) {
        entityRecursion.add(childEntity);
    }

    public void setChildEntities(Entity[] childEntities) {
        // Children take this node's current layer. If that layer is still null, setLayer(null)
        // changes nothing, and they pick it up later when this node's layer is set and recurses.
        Arrays.stream(childEntities).forEach(entity -> entity.setLayer(layer));
        this.entityRecursion.addAll(Arrays.asList(childEntities));
    }

    public void setMaster(Entity childEntity) {
        entityRecursion.add(childEntity);
        childEntity.setLayer(Layer.MASTER);
    }

    public void setInstance(Entity childEntity) {
        entityRecursion.add(childEntity);
        childEntity.setLayer(Layer.INSTANCE);
    }

    /**
     * Only the first assignment takes effect, and recursion stops at nodes that already have one.
     * For example, after setMaster(a), all of a's unset descendants become MASTER, and a later
     * setInstance(a) leaves them unchanged.
     */
    private void setLayer(Layer layer) {
        if (this.layer == null) {
            this.layer = layer;

            entityRecursion.forEach(e -> e.setLayer(layer));
        }
    }
}
