/*
 * Row-level permission: NONE, ALL, or RESTRICTED with a list of SQL conditions. Every constructor
 * leaves the list empty for NONE and ALL and non-empty for RESTRICTED, and merge combines two
 * permissions with ALL taking precedence.
 */
package com.garnolor.nme.core.mda.api;

import com.garnolor.dqc.commons.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MdmRowPermission {
    public enum RowPermissionType {
        NONE,
        ALL,
        RESTRICTED
    }

    private final Collection<String> sqlRowPermissions;
    private RowPermissionType state;

    /**
     * RESTRICTED is rejected here because this constructor has no SQL condition to hold.
     */
    public MdmRowPermission(final RowPermissionType state) {
        if (state == RowPermissionType.NONE || state == RowPermissionType.ALL) {
            this.state = state;
        } else {
            throw new IllegalArgumentException("Missing sql row condition");
        }
        sqlRowPermissions = Collections.emptyList();
    }

    /**
     * When trimToNull gives null the permission becomes ALL, not NONE; otherwise the trimmed text
     * becomes the single condition.
     */
    public MdmRowPermission(final String sqlRowPermission) {
        final String trimmedSql = StringUtil.trimToNull(sqlRowPermission);
        if (trimmedSql == null) {
            state = RowPermissionType.ALL;
            this.sqlRowPermissions = Collections.emptyList();
        } else {
            state = RowPermissionType.RESTRICTED;
            this.sqlRowPermissions = Collections.singletonList(trimmedSql);
        }
    }

    private MdmRowPermission(final Collection<String> sqlRowPermissions) {
        if (sqlRowPermissions == null || sqlRowPermissions.isEmpty()) {
            state = RowPermissionType.ALL;
            this.sqlRowPermissions = Collections.emptyList();
        } else {
            state = RowPermissionType.RESTRICTED;
            this.sqlRowPermissions = sqlRowPermissions;
        }
    }

    /**
     * Reaching the concat step means neither side is ALL and at least one is RESTRICTED, so the
     * list is non-empty and the result is RESTRICTED; e.g. NONE with RESTRICTED["a"] gives
     * RESTRICTED["a"], and RESTRICTED["a"] with RESTRICTED["b"] gives RESTRICTED["a","b"].
     */
    public static MdmRowPermission merge(final MdmRowPermission permissionA, final MdmRowPermission permissionB) {
        if (permissionA.state == RowPermissionType.ALL || permissionB.state == RowPermissionType.ALL) {
            return new MdmRowPermission(RowPermissionType.ALL);
        }
        if (permissionA.state == RowPermissionType.NONE && permissionB.state == RowPermissionType.NONE) {
            return new MdmRowPermission(RowPermissionType.NONE);
        }
        final Collection<String> sqlRowPermissions = Stream.concat(
                permissionA.sqlRowPermissions.stream(),
                permissionB.sqlRowPermissions.stream()
        ).collect(Collectors.toList());
        return new MdmRowPermission(sqlRowPermissions);
    }

    public Collection<String> getSqlRowPermissions() {
        return sqlRowPermissions;
    }

    public RowPermissionType getState() {
        return state;
    }
}
