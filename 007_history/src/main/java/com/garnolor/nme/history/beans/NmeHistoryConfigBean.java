/*
 * Root of a nested configuration tree: the config holds one model, and the model holds an array of
 * entity beans, each read and written through plain getters and setters.
 */
package com.garnolor.nme.history.beans;

public class NmeHistoryConfigBean {
    private NmeHistoryModelBean model;

    public NmeHistoryModelBean getModel() {
        return model;
    }

    public void setModel(NmeHistoryModelBean model) {
        this.model = model;
    }

    public static class NmeHistoryModelBean {
        private NmeHistoryEntityBean[] entities;
        public NmeHistoryEntityBean[] getEntities() {
            return entities;
        }
        public void setEntities(NmeHistoryEntityBean[] entities) {
            this.entities = entities;
        }
    }
}
