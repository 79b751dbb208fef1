/*
 * A plain bean that the DQ loader fills from the XML file, holding the global messages, the regex
 * that selects explanation columns, and the per-entity sections, each with its own messages.
 * Defaults keep an absent element harmless: empty arrays, the regex exp_.*, and WARNING severity
 * for a message. The loader copies each message bean into a message object and builds one
 * translation table per entity from these values.
 */
package com.garnolor.nme.util.dq;

/**
 * Helper bean holding DQ description file content.
 */
public class NmeDataQualityBean {

    /**
     * Defaults to empty so that a file without global messages still loads.
     */
    private NmeDqMessageBean[] messages = new NmeDqMessageBean[0];
    /**
     * Used with String.matches on each column name, so it must match the full name, not just a
     * part of it.
     */
    private String explanationColumnsRegex = "exp_.*";
    /**
     * Empty by default, so without entity sections every entity uses only the global messages.
     */
    private NmeDqEntityBean [] entityConfigs = new NmeDqEntityBean[0];

    public NmeDqMessageBean[] getMessages() {
        return messages;
    }

    public void setMessages(NmeDqMessageBean[] messages) {
        this.messages = messages;
    }    

    public String getExplanationColumnsRegex() {
        return explanationColumnsRegex;
    }

    public void setExplanationColumnsRegex(String explanationColumnsRegex) {
        this.explanationColumnsRegex = explanationColumnsRegex;
    }    

    public NmeDqEntityBean[] getEntityConfigs() {
        return entityConfigs;
    }

    public void setEntityConfigs(NmeDqEntityBean[] entityConfigs) {
        this.entityConfigs = entityConfigs;
    }

    public static class NmeDqEntityBean {
        /**
         * Must name an entity of the model's instance layer, or loading fails.
         */
        private String entity;
        /**
         * Defaults to empty as well, for an entity section without messages.
         */
        private NmeDqMessageBean[] messages = new NmeDqMessageBean[0];
        private String messageColumns;

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public NmeDqMessageBean[] getMessages() {
            return messages;
        }

        public void setMessages(NmeDqMessageBean[] messages) {
            this.messages = messages;
        }

        public String getMessageColumns() {
            return messageColumns;
        }

        public void setMessageColumns(String messageColumns) {
            this.messageColumns = messageColumns;
        }
    }

    public static class NmeDqMessageBean {
        /**
         * Must be unique among global messages; inside an entity section it replaces the global
         * message with the same code.
         */
        private String code;
        private String column;
        private String message;
        /**
         * Applies whenever a message definition sets no severity.
         */
        private INmeDataQuality.NmeDqSeverity severity = INmeDataQuality.NmeDqSeverity.WARNING;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public INmeDataQuality.NmeDqSeverity getSeverity() {
            return severity;
        }

        public void setSeverity(INmeDataQuality.NmeDqSeverity severity) {
            this.severity = severity;
        }
    }
}
