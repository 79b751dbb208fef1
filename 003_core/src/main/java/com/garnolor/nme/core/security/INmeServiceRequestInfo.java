/*
 * Carries a request's caller identity, headers and correlation id.
 */
package com.garnolor.nme.core.security;

import com.garnolor.dqc.commons.security.IIdentity;

public interface INmeServiceRequestInfo {

  IIdentity getIdentity();

  String getHeader(String name);

  Long getCorrelationId();
}
