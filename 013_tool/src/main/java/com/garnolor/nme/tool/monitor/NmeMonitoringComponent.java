/*
 * Server component that runs NmeMonitoringService inside the host process, logging that process's
 * CPU, memory and temp-directory size. The component bean holds the configurable log file, temp
 * directory and interval. init creates an instance bound to the bean and the server config. That
 * instance's start resolves and checks the paths through the server file system, then starts the
 * service thread, and its stop only acts if start got that far.
 */
package com.garnolor.nme.tool.monitor;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;

import java.io.File;

public class NmeMonitoringComponent extends BaseServerComponent {
  
  /**
   * The service opens this file in append mode, so the log grows across restarts.
   */
  private String logFile = "nme_monitor_log.csv";
  private String tmpDirectory = null;
  /**
   * Seconds between samples, one minute by default.
   */
  private int interval = 60;

  @Override
  public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
    // The instance keeps a reference to this bean and reads its settings in start, not here.
    return new NmeMonitoringComponentInstance(serverConfig, logger, this);
  }

  private static class NmeMonitoringComponentInstance extends BaseServerComponentInstance {

    private final IServerConfig serverConfig;
    private final NmeMonitoringComponent bean;
    private NmeMonitoringService monitoringService = null;

    public NmeMonitoringComponentInstance(IServerConfig serverConfig, ILogger logger, NmeMonitoringComponent bean)
        throws ConfigException {
      super(bean, logger);
      this.serverConfig = serverConfig;
      this.bean = bean;
    }

    @Override
    public String[] getRequiredCapabilities() {
      return new String[0];
    }

    @Override
    public String[] getOptionalCapabilities() {
      return new String[0];
    }

    @Override
    public String[] getProvidedCapabilities() {
      return new String[0];
    }

    @Override
    public void start() throws Exception {

      IFileSystem fs = serverConfig.getFileSystem();

      if (bean.getInterval() < 1) {
        throw new IllegalArgumentException("Interval must be positive");
      }

      // Resolved through the server file system, unlike the command-line monitor, which uses plain
      // File paths.
      File logFileFile = fs.getFile(bean.getLogFile());

      try {
        // An existing file is kept; only an I/O failure while creating it is turned into an
        // IllegalArgumentException.
        logFileFile.createNewFile();
      } catch (Exception e) {
        throw new IllegalArgumentException("Cannot create log file " + logFileFile.getAbsolutePath(), e);
      }

      if (!logFileFile.isFile() || !logFileFile.canWrite()) {
        throw new IllegalArgumentException("Cannot write to log file " + logFileFile.getAbsolutePath());
      }

      // Unlike the JMX tool, a temp directory is required here: start fails unless it resolves to
      // a readable directory.
      File temp = fs.getFile(bean.getTmpDirectory());

      if (!temp.isDirectory() || !temp.canRead()) {
        throw new IllegalArgumentException(
            "Cannot access " + temp.getAbsolutePath() + " for calculating temporary file sizes");
      }

      // The service constructor already opens the log stream, and the sampling thread begins only
      // with the next call.
      monitoringService = new NmeMonitoringService(logFileFile, temp, bean.getInterval());

      monitoringService.start();

    }

    @Override
    public void stop() throws Exception {
      // Guards against a start that failed validation, which leaves no service to stop.
      if (monitoringService != null)
        monitoringService.stop();
    }

  }

  public int getInterval() {
    return interval;
  }

  public void setInterval(final int interval) {
    this.interval = interval;
  }

  public String getLogFile() {
    return logFile;
  }

  public void setLogFile(final String logFile) {
    this.logFile = logFile;
  }

  public String getTmpDirectory() {
    return tmpDirectory;
  }

  public void setTmpDirectory(final String tmpDirectory) {
    this.tmpDirectory = tmpDirectory;
  }

}
