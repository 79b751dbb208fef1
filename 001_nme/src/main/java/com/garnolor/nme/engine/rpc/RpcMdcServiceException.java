/*
 * Extends RemoteException so service failures travel over the remote interface with their message
 * and cause.
 */
package com.garnolor.nme.engine.rpc;

import java.rmi.RemoteException;

public class RpcMdcServiceException extends RemoteException {
  public RpcMdcServiceException(String message) {
    super(message);
  }

  public RpcMdcServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
