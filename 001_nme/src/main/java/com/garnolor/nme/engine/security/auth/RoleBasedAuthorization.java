/*
 * Turns configured roles, each holding permission configs, into an authorizator that checks
 * identities by role membership. createAuthorizator first validates every permission and runs the
 * optional role validator. It then precomputes lookup tables: the names of roles allowed to run
 * each load and export operation or call each service, per-role read restrictions for instance and
 * master entities, and per-role write restrictions for instance entities. At check time the
 * authorizator only reads these tables and calls identity.hasRole. Calling setRoles after
 * createAuthorizator does not change an authorizator that was already built.
 */
package com.garnolor.nme.engine.security.auth;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.batch.INmeMultiloadOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.security.INmeAuthorizationConfig;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.INmeSecurityWriteRestrictions;
import com.garnolor.nme.core.security.IRoleValidator;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.internal.engine.security.NmeSecurityEntityRestrictions;
import com.garnolor.nme.internal.engine.security.NmeSecurityWriteRestrictions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NME OOB security configuration based on roles. A list of roles is given with list of particular permissions for each
 * role. These permissions are combined for specific identity (user) so he obtains permissions to perform specific
 * action if he has at least one of roles which give him such (aggregated per column) permission. Some permissions are
 * only boolean (like batch run permission), some are specific to particular operation (like qualified columns to
 * read/write for specific entity).
 */
public class RoleBasedAuthorization implements INmeAuthorizationConfig {

    /**
     * Must be set to a non-null array before createAuthorizator, whose loops read it directly.
     */
    private NmeRoleBean[] roles;
    /**
     * When false, data services skip role checks and any identity may call them; other services
     * are still checked.
     */
    private boolean authorizeDataServices = false;
    /**
     * Optional check run after every permission has validated; null skips it.
     */
    private IRoleValidator roleValidator;

    @Override
    public INmeAuthorizator createAuthorizator(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor, INmeConfigContext configCtx) throws NmeConfigException {
        // validate configuration
        for (NmeRoleBean role : roles) {
            // Each role is validated separately so a failure can be reported under that role's
            // name; the first invalid permission aborts the whole configuration.
            try {
                for (INmePermissionConfig permissionConfig : role.getPermissions()) {
                    permissionConfig.validate(dataModel, batchInterface, serviceExecutor, configCtx);
                }
            } catch (NmeConfigException e) {
                // Only the message of the caught exception is kept; its cause and stack trace are
                // not attached to the new one.
                throw new NmeConfigException(configCtx, MessageFormat.format("Role {0} has some invalid permissions:\n{1}", role.getName(), e.getMessage()));
            }
        }
        if (roleValidator != null) {
            roleValidator.validateRoles(configCtx, roles);
        }
        // Load and export operations share one map keyed by operation; an operation in neither
        // list gets no entry.
        final Map<INmeBatchOperation, String[]> runBatchRoles = new HashMap<INmeBatchOperation, String[]>();
        for (final INmeBatchOperation batchLoad : batchInterface.getLoadOperations()) {
            // The anonymous function captures the final loop variable so calculateRoles can test
            // each permission against this operation.
            String[] roleNames = calculateRoles(roles, new CanCheckFunction() {
                @Override
                public boolean can(INmePermissionConfig permissionConfig) {
                    return permissionConfig.canRunBatch(batchLoad);
                }
            });
            runBatchRoles.put(batchLoad, roleNames);
        }
        for (final INmeBatchExportOperation batchExport : batchInterface.getExportOperations()) {
            String[] roleNames = calculateRoles(roles, new CanCheckFunction() {
                @Override
                public boolean can(INmePermissionConfig permissionConfig) {
                    return permissionConfig.canRunBatch(batchExport);
                }
            });
            runBatchRoles.put(batchExport, roleNames);
        }
        // Keyed by the object returned from getService, so canCallService finds an entry only for
        // that instance or one equal to it.
        final Map<INmeService, String[]> callServicesRoles = new HashMap<INmeService, String[]>();
        for (String serviceName : serviceExecutor.getServiceNames()) {
            final INmeService svc = serviceExecutor.getService(serviceName);
            String[] roleNames = calculateRoles(roles, new CanCheckFunction() {
                @Override
                public boolean can(INmePermissionConfig permissionConfig) {
                    return permissionConfig.canCallService(svc);
                }
            });
            callServicesRoles.put(svc, roleNames);
        }
        // Each entity gets exactly one entry per role, in role order, including roles whose
        // restriction is NO_ACCESS.
        final Map<INmeEntityBase, RoleReadEntityRestrictions[]> readRecordsRoles = new HashMap<INmeEntityBase, RoleReadEntityRestrictions[]>();
        for (INmeInstanceEntity entity : dataModel.getInstanceLayer().getEntities()) {
            List<RoleReadEntityRestrictions> rolesComputed = new ArrayList<RoleReadEntityRestrictions>();
            for (NmeRoleBean role : roles) {
                final INmeSecurityReadRestrictions restrictions = calculateRoleAndReadRestrictions(role.getPermissions(), entity);
                rolesComputed.add(new RoleReadEntityRestrictions(role.getName(), restrictions));
            }
            readRecordsRoles.put(entity, rolesComputed.toArray(new RoleReadEntityRestrictions[rolesComputed.size()]));
        }
        // Master entities of all master views share the map with instance entities; an entity that
        // appears in several views is recomputed, and the later put replaces the earlier one.
        for (INmeMasterView mv : dataModel.getMasterModel().getMasterViews()) {
            for (INmeMasterEntity entity : mv.getEntities()) {
                List<RoleReadEntityRestrictions> rolesComputed = new ArrayList<RoleReadEntityRestrictions>();
                for (NmeRoleBean role : roles) {
                    final INmeSecurityReadRestrictions restrictions = calculateRoleAndReadRestrictions(role.getPermissions(), entity);
                    rolesComputed.add(new RoleReadEntityRestrictions(role.getName(), restrictions));
                }
                readRecordsRoles.put(entity, rolesComputed.toArray(new RoleReadEntityRestrictions[rolesComputed.size()]));
            }
        }
        // Only instance entities get write entries; master entities have none.
        final Map<INmeInstanceEntity, RoleWriteEntityRestrictions[]> writeRecordsRoles = new HashMap<INmeInstanceEntity, RoleWriteEntityRestrictions[]>();
        for (INmeInstanceEntity entity : dataModel.getInstanceLayer().getEntities()) {
            List<RoleWriteEntityRestrictions> rolesComputed = new ArrayList<RoleWriteEntityRestrictions>();
            for (NmeRoleBean role : roles) {
                final INmeSecurityWriteRestrictions restrictions = calculateRoleAndWriteRestrictions(role.getPermissions(), entity);
                rolesComputed.add(new RoleWriteEntityRestrictions(role.getName(), restrictions));
            }
            writeRecordsRoles.put(entity, rolesComputed.toArray(new RoleWriteEntityRestrictions[rolesComputed.size()]));
        }
        // The determinator is fixed here, so changing authorizeDataServices afterwards does not
        // affect this authorizator.
        IServiceAuthDeterminator authDet = null;
        if (authorizeDataServices) {
            authDet = new ShouldAuthorize();
        } else {
            authDet = new NeedNotAuthorize();
        }
        return new RoleBasedAuthorizator(runBatchRoles, callServicesRoles, readRecordsRoles, writeRecordsRoles, authDet);
    }

    /**
     * Returns, in role order, the name of each role that has at least one permission passing
     * check; break stops at the first match. Example: roles A with [p1, p2] and B with [p3], where
     * only p2 passes, give [A]. A role with no permissions never qualifies.
     */
    private String[] calculateRoles(NmeRoleBean[] roleBeans, CanCheckFunction check) {
        List<String> roles = new ArrayList<String>();
        for (NmeRoleBean role : roleBeans) {
            for (INmePermissionConfig permission : role.getPermissions()) {
                if (check.can(permission)) {
                    roles.add(role.getName());
                    break;
                }
            }
        }
        return roles.toArray(new String[roles.size()]);
    }

    /**
     * Merges one role's permissions into a single read restriction: the first FULL_ACCESS returns
     * at once, NO_ACCESS entries are dropped, and the rest go to combineRestrictions. Example:
     * [NO_ACCESS, r1, r2] combines [r1, r2], while [r1, FULL_ACCESS] returns FULL_ACCESS. The
     * comparisons use ==, so only the shared constants themselves are recognised.
     */
    private INmeSecurityReadRestrictions calculateRoleAndReadRestrictions(INmePermissionConfig[] permissions, INmeEntityBase entity) {
        List<INmeSecurityReadRestrictions> restrictions = new ArrayList<INmeSecurityReadRestrictions>();
        for (INmePermissionConfig permission : permissions) {
            INmeSecurityReadRestrictions r = permission.getReadEntityRestrictions(entity);
            if (r == INmeSecurityReadRestrictions.FULL_ACCESS) {
                return INmeSecurityReadRestrictions.FULL_ACCESS;
            }
            if (r != INmeSecurityReadRestrictions.NO_ACCESS) {
                restrictions.add(r);
            }
        }
        return NmeSecurityEntityRestrictions.combineRestrictions(restrictions);
    }

    /**
     * Same merging as the read variant, applied to write restrictions and combined with
     * combineWriteRestrictions.
     */
    private INmeSecurityWriteRestrictions calculateRoleAndWriteRestrictions(INmePermissionConfig[] permissions, INmeInstanceEntity entity) {
        List<INmeSecurityWriteRestrictions> restrictions = new ArrayList<INmeSecurityWriteRestrictions>();
        for (INmePermissionConfig permission : permissions) {
            INmeSecurityWriteRestrictions r = permission.getWriteEntityRestrictions(entity);
            if (r == INmeSecurityWriteRestrictions.FULL_ACCESS) {
                return INmeSecurityWriteRestrictions.FULL_ACCESS;
            }
            if (r != INmeSecurityWriteRestrictions.NO_ACCESS) {
                restrictions.add(r);
            }
        }
        return NmeSecurityWriteRestrictions.combineWriteRestrictions(restrictions);
    }

    /**
     * Lets calculateRoles test a permission against a batch operation or a service without knowing
     * which kind of check it is.
     */
    private interface CanCheckFunction {
        boolean can(INmePermissionConfig permissionConfig);
    }

    /**
     * Holds only the precomputed tables; each check looks up its operation, service or entity and
     * tests the stored role names against the identity.
     */
    private static class RoleBasedAuthorizator implements INmeAuthorizator {
        private final Map<INmeBatchOperation, String[]> runBatchRoles;
        private final Map<INmeService, String[]> callServicesRoles;
        private final Map<INmeEntityBase, RoleBasedAuthorization.RoleReadEntityRestrictions[]> readRecordsRoles;
        private final Map<INmeInstanceEntity, RoleBasedAuthorization.RoleWriteEntityRestrictions[]> writeRecordsRoles;
        private final IServiceAuthDeterminator serviceAuthDeterminator;

        public RoleBasedAuthorizator(Map<INmeBatchOperation, String[]> runBatchRoles, Map<INmeService, String[]> callServicesRoles, Map<INmeEntityBase, RoleReadEntityRestrictions[]> readRecordsRoles, Map<INmeInstanceEntity, RoleWriteEntityRestrictions[]> writeRecordsRoles, IServiceAuthDeterminator serviceAuthDeterminator) {
            this.runBatchRoles = runBatchRoles;
            this.callServicesRoles = callServicesRoles;
            this.readRecordsRoles = readRecordsRoles;
            this.writeRecordsRoles = writeRecordsRoles;
            this.serviceAuthDeterminator = serviceAuthDeterminator;
        }


        @Override
        public boolean canRunBatch(IIdentity identity, INmeBatchOperation batchOp, NmeTaskMetadata taskMetadata) {
            // A multiload is allowed only if every contained operation is allowed; the multiload
            // itself is not looked up, and an empty list of operations gives true.
            if (batchOp instanceof INmeMultiloadOperation) {
                boolean canRunAll = true;
                for (INmeBatchOperation op : ((INmeMultiloadOperation) batchOp).getOperations()) {
                    // Once one operation is denied, && skips the remaining canAction calls, though
                    // the loop still runs to the end.
                    canRunAll = canRunAll && canAction(identity, runBatchRoles.get(op));
                }
                return canRunAll;
            } else {
                return canAction(identity, runBatchRoles.get(batchOp));
            }
        }

        @Override
        public boolean canCallService(IIdentity identity, INmeService service) {
            // Services the determinator excludes are allowed for everyone without any role check.
            if (serviceAuthDeterminator.shouldAuthorize(service)) {
                return canAction(identity, callServicesRoles.get(service));
            } else {
                return true;
            }
        }

        @Override
        public INmeSecurityReadRestrictions getReadEntityRestrictions(IIdentity identity, INmeEntityBase entity) {
            return combineRolesReadRestrictions(identity, readRecordsRoles.get(entity));
        }

        @Override
        public INmeSecurityWriteRestrictions getWriteEntityRestrictions(IIdentity identity, INmeInstanceEntity entity) {
            return combineRolesWriteRestrictions(identity, writeRecordsRoles.get(entity));
        }

        /**
         * True as soon as the identity holds any listed role; an empty array means no identity may
         * act.
         */
        private boolean canAction(IIdentity identity, String[] roles) {
            for (String role : roles) {
                if (identity.hasRole(role)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Combines the restrictions of the roles the identity holds: a held role with FULL_ACCESS
         * returns at once, held NO_ACCESS roles add nothing, and roles not held are skipped.
         * Example: an identity with A and C, over [A: r1, B: FULL_ACCESS, C: NO_ACCESS], passes
         * only [r1] to combineRestrictions.
         */
        private INmeSecurityReadRestrictions combineRolesReadRestrictions(IIdentity identity, RoleReadEntityRestrictions[] roleRestrictions) {
            List<INmeSecurityReadRestrictions> restrictions = new ArrayList<INmeSecurityReadRestrictions>();
            for (RoleReadEntityRestrictions rr : roleRestrictions) {
                if (identity.hasRole(rr.getRoleName())) {
                    if (rr.getRestriction() == INmeSecurityReadRestrictions.FULL_ACCESS) {
                        return INmeSecurityReadRestrictions.FULL_ACCESS;
                    }
                    if (rr.getRestriction() != INmeSecurityReadRestrictions.NO_ACCESS) {
                        restrictions.add(rr.getRestriction());
                    }
                }
            }
            return NmeSecurityEntityRestrictions.combineRestrictions(restrictions);
        }

        /**
         * Mirrors the read combiner, using write restrictions.
         */
        private INmeSecurityWriteRestrictions combineRolesWriteRestrictions(IIdentity identity, RoleWriteEntityRestrictions[] roleRestrictions) {
            List<INmeSecurityWriteRestrictions> restrictions = new ArrayList<INmeSecurityWriteRestrictions>();
            for (RoleWriteEntityRestrictions rr : roleRestrictions) {
                if (identity.hasRole(rr.getRoleName())) {
                    if (rr.getRestriction() == INmeSecurityWriteRestrictions.FULL_ACCESS) {
                        return INmeSecurityWriteRestrictions.FULL_ACCESS;
                    }
                    if (rr.getRestriction() != INmeSecurityWriteRestrictions.NO_ACCESS) {
                        restrictions.add(rr.getRestriction());
                    }
                }
            }
            return NmeSecurityWriteRestrictions.combineWriteRestrictions(restrictions);
        }
    }

    /**
     * Decides for each service whether canCallService checks roles at all.
     */
    private interface IServiceAuthDeterminator {
        boolean shouldAuthorize(INmeService service);
    }

    /**
     * Chosen when authorizeDataServices is true: every service goes through role checks.
     */
    private class ShouldAuthorize implements IServiceAuthDeterminator {
        public boolean shouldAuthorize(INmeService service) {
            return true;
        }
    }

    /**
     * Chosen when authorizeDataServices is false: data services bypass role checks.
     */
    private class NeedNotAuthorize implements IServiceAuthDeterminator {
        public boolean shouldAuthorize(INmeService service) {
            return !service.isDataService();
        }
    }

    /**
     * Pairs a role name with that role's merged restriction for one entity, so the identity's
     * roles can be filtered at check time.
     */
    private static class RoleReadEntityRestrictions {
        private final String roleName;
        private final INmeSecurityReadRestrictions restriction;

        public RoleReadEntityRestrictions(String roleName, INmeSecurityReadRestrictions restriction) {
            this.roleName = roleName;
            this.restriction = restriction;
        }

        public String getRoleName() {
            return roleName;
        }

        public INmeSecurityReadRestrictions getRestriction() {
            return restriction;
        }
    }

    private static class RoleWriteEntityRestrictions {
        private final String roleName;
        private final INmeSecurityWriteRestrictions restriction;

        public RoleWriteEntityRestrictions(String roleName, INmeSecurityWriteRestrictions restriction) {
            this.roleName = roleName;
            this.restriction = restriction;
        }

        public String getRoleName() {
            return roleName;
        }

        public INmeSecurityWriteRestrictions getRestriction() {
            return restriction;
        }
    }

    public NmeRoleBean[] getRoles() {
        return roles;
    }

    public void setRoles(NmeRoleBean[] roles) {
        this.roles = roles;
    }

    public boolean isAuthorizeDataServices() {
        return authorizeDataServices;
    }

    public void setAuthorizeDataServices(boolean authorizeDataServices) {
        this.authorizeDataServices = authorizeDataServices;
    }

    public IRoleValidator getRoleValidator() {
        return roleValidator;
    }

    public void setRoleValidator(IRoleValidator roleValidator) {
        this.roleValidator = roleValidator;
    }

    /**
     * XML bean class for configuration of roles.
     */
    public static class NmeRoleBean implements IRoleValidator.INmeRoleInfo {

        private String name;
        private String description;
        /**
         * Defaults to an empty array, so a role configured without permissions validates but
         * matches no batch or service check.
         */
        private INmePermissionConfig[] permissions = new INmePermissionConfig[0];

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public INmePermissionConfig[] getPermissions() {
            return permissions;
        }

        public void setPermissions(INmePermissionConfig[] permissions) {
            this.permissions = permissions;
        }
    }
}
