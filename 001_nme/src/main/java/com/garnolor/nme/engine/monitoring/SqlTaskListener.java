/*
 * Runs a configured SQL statement against a named data source each time a task is enqueued,
 * started, succeeded, failed or aborted. The connection name and the five per-event statements are
 * set through the bean setters, and init must run before any event, because it resolves the data
 * source and creates the logger that exec uses. Each event method hands its own statement to exec.
 * exec binds the task id, type id, name and error text, plus one parameter for each task property.
 * It runs the statement on a non-transactional connection and logs failures instead of throwing
 * them.
 */
package com.garnolor.nme.engine.monitoring;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.sql.ISqlStatement;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.monitoring.INmeTaskListener;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlTaskListener implements INmeTaskListener {

  /**
   * Names of the fixed parameters. exec declares all four for every statement, whether or not the
   * SQL refers to them.
   */
  private static final String TASK_ID = "TASK_ID";
  private static final String TASK_TYPE_ID = "TASK_TYPE_ID";
  private static final String TASK_NAME = "TASK_NAME";
  private static final String ERROR_MESSAGE = "ERROR_MESSAGE";
  /**
   * Each task property name gets this prefix to form its parameter name, so property "region" is
   * bound as "TP_region", apart from the four fixed names.
   */
  private static final String TASK_PROPERTY_PREFIX = "TP_";

  private IDataSource dataSource;
  /**
   * Name looked up in init to find the data source, so it must be set before init runs.
   */
  private String dbConnection;

  /**
   * SQL for each event. A null value makes exec return at once, so that event runs nothing.
   */
  private String whenEnqueued;
  private String whenStarted;
  private String whenSucceeded;
  private String whenFailed;
  private String whenAborted;

  private ILogger logger;

  /** {@inheritDoc} */
  @Override
  public void init(INmeConfigContext ctx, ILogger logger) throws NmeConfigException {
    IDatabaseSupport dbService = ctx.getComponentService(IDatabaseSupport.class);

    // The lookup happens once here, and every later exec call reuses this data source.
    dataSource = dbService.getDataSourceByName(dbConnection);
    // An unknown connection name is reported through NmeConfigUtil with the name in the message,
    // so it shows up during configuration rather than at the first task event.
    NmeConfigUtil.assertNotNull(
        dataSource, MessageFormat.format("DB connection {0} not found.", dbConnection), ctx);

    // Log entries from this listener go to a sub-logger named after the class.
    this.logger = logger.createSubLogger(this.getClass().getSimpleName());
  }

  @Override
  public void taskAborted(INmeTaskHandle handle) {
    exec(whenAborted, handle);
  }

  @Override
  public void taskEnqueued(INmeTaskHandle handle) {
    exec(whenEnqueued, handle);
  }

  @Override
  public void taskFailed(INmeTaskHandle handle) {
    exec(whenFailed, handle);
  }

  @Override
  public void taskStarted(INmeTaskHandle handle) {
    exec(whenStarted, handle);
  }

  @Override
  public void taskSucceeded(INmeTaskHandle handle) {
    exec(whenSucceeded, handle);
  }

  /**
   * Executes sql statement with parameters from task handle. Logs any exceptions.
   *
   * @param sql sql statement
   * @param handle task handle
   */
  private void exec(String sql, INmeTaskHandle handle) {
    // Checked before anything is opened, so an unconfigured event costs no connection.
    if (sql == null) {
      return;
    }

    IConnection c = null;
    ISqlStatement stmt = null;
    try {
      // get properties of task to update with
      List<String> propNames = new ArrayList<>(handle.getTaskPropertyNames());
      // prepare expected parameters - fixed ones and the ones sent in by properties
      List<String> expectedParameters = new ArrayList<>();
      // The fixed names come first, then one prefixed name per property; this list is every
      // parameter the statement is created with.
      expectedParameters.addAll(
          Arrays.asList(TASK_ID, TASK_TYPE_ID, TASK_NAME, ERROR_MESSAGE));
      for (String pn : propNames) {
        expectedParameters.add(TASK_PROPERTY_PREFIX + pn);
      }
      // open connection to execute queries
      c = dataSource.getNonTransactionalConnection();
      // The statement is created with the full parameter list before any values are set; the
      // values are filled in below.
      stmt = c.createSqlStatement(sql, expectedParameters);

      // set basic values
      stmt.setLong(TASK_ID, handle.getId());
      stmt.setString(TASK_TYPE_ID, handle.getTypeId());
      stmt.setString(TASK_NAME, handle.getName());
      for (String propName : propNames) {
        // set values for task properties
        stmt.setString(TASK_PROPERTY_PREFIX + propName, handle.getTaskProperty(propName));
      }
      // A task with no result, or a result with no exception, gets an empty ERROR_MESSAGE, so that
      // parameter is bound on every path.
      if (handle.getResult() != null && handle.getResult().getException() != null) {
        // if any exceptions exist, send them to the statement
        String error = ExceptionUtil.collectStackTrace(handle.getResult().getException());
        // The whole collected stack trace is passed as text, not just the exception message.
        stmt.setString(ERROR_MESSAGE, error);
      } else {
        stmt.setString(ERROR_MESSAGE, "");
      }

      stmt.execute();
    } catch (Throwable e) {
      // Catching Throwable means any failure, including errors, is logged with the task id and
      // swallowed, so nothing propagates back to the code that fired the event.
      logger.fatal(
          MessageFormat.format("execution failed for {0}", handle.getId()), e);
    } finally {
      // Runs whether or not execution failed. stmt and c can still be null here if the failure
      // came before they were assigned; the statement is closed before its connection.
      SqlUtils.safeStatementClose(stmt);
      SqlUtils.safeConnectionClose(c);
    }
  }

  public String getDbConnection() {
    return dbConnection;
  }

  public void setDbConnection(String dbConnection) {
    this.dbConnection = dbConnection;
  }

  /**
   * Bean accessors for each event's SQL; leaving one unset keeps its value null, which disables
   * that event.
   */
  public String getWhenEnqueued() {
    return whenEnqueued;
  }

  public void setWhenEnqueued(String whenEnqueued) {
    this.whenEnqueued = whenEnqueued;
  }

  public String getWhenStarted() {
    return whenStarted;
  }

  public void setWhenStarted(String whenStarted) {
    this.whenStarted = whenStarted;
  }

  public String getWhenSucceeded() {
    return whenSucceeded;
  }

  public void setWhenSucceeded(String whenSucceeded) {
    this.whenSucceeded = whenSucceeded;
  }

  public String getWhenFailed() {
    return whenFailed;
  }

  public void setWhenFailed(String whenFailed) {
    this.whenFailed = whenFailed;
  }

  public String getWhenAborted() {
    return whenAborted;
  }

  public void setWhenAborted(String whenAborted) {
    this.whenAborted = whenAborted;
  }
}
