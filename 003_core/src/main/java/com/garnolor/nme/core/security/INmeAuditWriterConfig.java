package com.garnolor.nme.core.security;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;

/**
 * Configuration of audit write, instantiates the writer.
 */
public interface INmeAuditWriterConfig {

  /**
   * Instantiate an audit writer.
   * 
   * @param configContext config context
   * @return audit writer instance
   * @throws NmeConfigException
   */
  INmeAuditWriter createWriter(INmeConfigContext configContext) throws NmeConfigException;

  /**
   * Audit writer implementation instance, used to perform actual writing of audit.
   */
  public interface INmeAuditWriter {

    /**
     * Write the event.
     * 
     * @param event audit event to be written
     */
    void write(INmeAuditEvent event);

    /**
     * Close the audit writer.
     */
    void close();
  }
}
