/*
 * Read-only view of a stored draft, with a shared constant EMPTY_DRAFT that answers fixed sample
 * values.
 */
package com.garnolor.nme.core.mda.api.drafts;

import java.util.Date;

public interface IMdmStoredDraft {
    /**
     * Every getter here returns a fixed value except the two dates, which are a new Date on each
     * call. As an interface field this constant is implicitly final.
     */
    public static IMdmStoredDraft EMPTY_DRAFT = new IMdmStoredDraft() {
        @Override
        public String getUsername() {
            return "admin";
        }

        @Override
        public String getLabel() {
            return "label";
        }

        @Override
        public String getDefinition() {
            return "[]";
        }

        @Override
        public long getId() {
            return 1;
        }

        @Override
        public String getWorkflowStep() {
            return "draft";
        }

        @Override
        public String getWorkflowId() {
            return "consolidation";
        }

        @Override
        public Date getTimeCreate() {
            return new Date();
        }

        @Override
        public Date getLastChange() {
            return new Date();
        }

        @Override
        public String getHistory() {
            return "";
        }

        @Override
        public Long getPublishId() {
            return 100L;
        }

        @Override
        public Integer getStatus() {
            return null;
        }

        @Override
        public String getCustom() {
            return "";
        }
    };

    String getUsername();

    String getLabel();

    String getDefinition();

    long getId();

    String getWorkflowStep();

    String getWorkflowId();

    Date getTimeCreate();

    Date getLastChange();

    String getHistory();

    /**
     * Boxed, so an implementation may return null; EMPTY_DRAFT returns 100.
     */
    Long getPublishId();

    /**
     * Boxed and null in EMPTY_DRAFT, so callers must check for null before unboxing.
     */
    Integer getStatus();

    String getCustom();
}
