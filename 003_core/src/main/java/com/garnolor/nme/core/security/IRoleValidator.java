package com.garnolor.nme.core.security;

import com.garnolor.nme.core.INmeConfigContext;

/**
 * Validator of roles.
 */
public interface IRoleValidator {

  /**
   * Validate provided roles.
   * 
   * @param configContext config context
   * @param roles roles to be validated
   */
  void validateRoles(INmeConfigContext configContext, INmeRoleInfo[] roles);

  /**
   * Provided roles to be validated.
   */
  interface INmeRoleInfo {

    /**
     * Role name
     * @return name
     */
    String getName();

    /**
     * Role description
     * @return description
     */
    String getDescription();
  }
}
