/*
 * Role validator that takes an application name and two create flags through setters;
 * validateRoles has an empty body, so it accepts any role list without throwing.
 */
package com.garnolor.nme.engine.security.auth;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.security.IRoleValidator;

public class UmcRoleValidator implements IRoleValidator {

    private String appName;
    private boolean createApp;
    private boolean createRoles;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setCreateApp(boolean createApp) {
        this.createApp = createApp;
    }

    public void setCreateRoles(boolean createRoles) {
        this.createRoles = createRoles;
    }

    @Override
    public void validateRoles(INmeConfigContext configCtx, INmeRoleInfo[] roles) {
    }

}
