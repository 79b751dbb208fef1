package com.garnolor.nme.util.dq;

import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;

import java.util.List;

/**
 * Holds translate records coming from entity for human friendly interpretation.
 */
public interface INmeDataQuality {

    /**
     * Returns all DQ messages for record (found in the explanation columns).
     */
    public List<NmeRecordDqMessage> getDqMessages(INmeMutableInstanceRecord record);

    /**
     * Message severity indication.
     */
    public enum NmeDqSeverity {
        /**
         * Messages whose bean sets no severity default to WARNING.
         */
        INFO, WARNING, ERROR
    }

    /**
     * DQ message definition for merge console / etc. tools. Translates error code into human readable message.
     */
    public static class NmeRecordDqMessage {

        /**
         * Immutable, and without equals or hashCode, so instances compare by identity.
         */
        private final String code;
        private final String column;
        private final NmeDqSeverity severity;
        private final String message;

        public NmeRecordDqMessage(String code, String column, NmeDqSeverity severity, String message) {
            this.code = code;
            this.column = column;
            this.severity = severity;
            this.message = message;
        }

        /**
         * Copies the bean's values at construction time. Later changes to the bean are not
         * reflected.
         */
        public NmeRecordDqMessage(NmeDataQualityBean.NmeDqMessageBean bean) {
            this.code = bean.getCode();
            this.column = bean.getColumn();
            this.severity = bean.getSeverity();
            this.message = bean.getMessage();
        }

        public String getCode() {
            return code;
        }

        public String getColumn() {
            return column;
        }

        public NmeDqSeverity getSeverity() {
            return severity;
        }

        public String getMessage() {
            return message;
        }
    }

}
