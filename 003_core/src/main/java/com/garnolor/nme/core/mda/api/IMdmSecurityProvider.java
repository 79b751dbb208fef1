/*
 * Answers per-entity security questions for the current user: which rows, columns and entities are
 * visible, which drafts are restricted, the user name and an attribute evaluator.
 */
package com.garnolor.nme.core.mda.api;

import java.util.Collection;
import java.util.function.Function;

public interface IMdmSecurityProvider  {
    MdmRowPermission getRowPermission(IMdmEntityId entityId);

    /**
     *
     * @param entity
     * @param columnName
     * @return true - when user can view column
     */
    boolean canViewColumn(IMdmEntityId entity, String columnName);

    boolean canViewEntity(IMdmEntityId entityId);

    Collection<String> getDraftRestriction();

    /**
     * Grants ALL rows, yet canViewColumn and canViewEntity return false and every other method
     * returns null, so callers that check column or entity visibility see nothing through it.
     */
    IMdmSecurityProvider ALL_ROWS = new IMdmSecurityProvider() {
        @Override
        public MdmRowPermission getRowPermission(IMdmEntityId entityBase) {
            return new MdmRowPermission(MdmRowPermission.RowPermissionType.ALL);
        }

        @Override
        public boolean canViewColumn(IMdmEntityId entity, String columnName) {
            return false;
        }

        @Override
        public boolean canViewEntity(IMdmEntityId entityId) {
            return false;
        }

        @Override
        public Collection<String> getDraftRestriction() {
            return null;
        }

        @Override
        public String getUserName() {
            return null;
        }

        @Override
        public Function<String, String> getAttributeEvaluator() {
            return null;
        }
    };

    String getUserName();

    Function<String, String> getAttributeEvaluator();
}
