/*
 * Writes change events to a database through SQL templates, one per entity, against a data source
 * chosen by name. createRuntime resolves the database support service and the named data source.
 * The runtime then builds one template runtime per configured entity and rejects templates that
 * lack an entity or template text, or whose entity is unknown or duplicated. Each session creates
 * one template instance per entity bound to that data source, routes every event in a batch to its
 * entity's instance, and commits all instances after the batch. close commits and then closes
 * every instance.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.event.handler.publishers.sql.SqlExpressionTemplate;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class EventSqlPublisher implements INmeEventPublisher {
  private String dataSource;
  /**
   * Starts empty and the setter maps null back to empty, so the runtime loop never meets a null
   * array.
   */
  private SqlExpressionTemplate[] templates = new SqlExpressionTemplate[0];

  public void setDataSource(String dataSource) {
    this.dataSource = dataSource;
  }

  public void setTemplates(SqlExpressionTemplate[] templates) {
    this.templates = templates == null ? new SqlExpressionTemplate[0] : templates;
  }

  private INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, ILogger logger,
                                                  INmeConfigContext ctx) throws NmeConfigException {
    // A null result means the context offers no database support, so the data source name cannot
    // be resolved.
    IDatabaseSupport db = ctx.getComponentService(IDatabaseSupport.class);
    if (db == null) {
      throw new NmeConfigException(ctx, "Database support service not available.");
    }
    IDataSource dataSource = db.getDataSourceByName(this.dataSource);
    // Fails configuration when no data source has the configured name, including when that name is
    // null.
    NmeConfigUtil.assertNotNull(dataSource, MessageFormat.format("Data source {0} not found.", this.dataSource), ctx);
    return new EventSqlPublisher.Instance(ctx, getEntityEventFormat, logger, dataSource);
  }

  @Override
  public INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
                                                 Predicate<NmeEntityId> isInputed, ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel) throws NmeConfigException {
    return this.createRuntime(getEntityEventFormat, logger, ctx);
  }

  private class Instance extends NmeEventPublisherRuntimeBase {
    private final Map<NmeEntityId, SqlExpressionTemplate.SqlExpressionTemplateRuntime> templates;
    private final IDataSource dataSource;

    private Instance(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, ILogger logger,
                     IDataSource dataSource) throws NmeConfigException {
      super(logger);
      this.dataSource = dataSource;

      // The map is sized from the configured template count, since at most one runtime per
      // template is added.
      this.templates = new HashMap<>(EventSqlPublisher.this.templates.length);
      for (SqlExpressionTemplate t : EventSqlPublisher.this.templates) {
        NmeEntityId entity = t.getEntity();
        // Each template must name a valid entity and carry template text before its runtime is
        // built.
        NmeConfigUtil.assertNotNull(entity, "Some template does not have entity definition", ctx);
        entity.validate(ctx);
        NmeConfigUtil.assertNotNull(t.getTemplate(), MessageFormat.format("Template for {0} does not have template definition", entity), ctx);
        // The event format for the entity both proves the entity is available to this publisher
        // and is passed to the template runtime.
        INmeDataChangeEventFormat format = getEntityEventFormat.apply(entity);
        if (format == null) {
          throw new NmeConfigException(ctx, "Unknown or unaccessible (earlier filtered) entity: " + entity.toString());
        }
        // put returns the runtime already stored for the same entity. For example, with two
        // templates for entity X, the second put returns the first runtime and the assertion below
        // fails configuration.
        SqlExpressionTemplate.SqlExpressionTemplateRuntime old = this.templates.put(t.getEntity(), t.createRuntime(ctx, format));
        NmeConfigUtil.assertTrue(old == null, MessageFormat.format("Duplicate template for {0}", entity), ctx);
      }
      // Having no templates is allowed but only warned about. Sessions built from it then drop
      // every event.
      if (this.templates.size() < 1) {
        ctx.getLogger().warn("Some EventSqlPublisher has no templates");
      }
    }

    @Override
    public INmeEventPublisherRuntime.INmeEventPublisherSession createSession(IExpressionExecutionContext ctx) throws SQLException {
      return new EventSqlPublisher.Instance.Session(ctx);
    }

    private class Session implements INmeEventPublisherRuntime.INmeEventPublisherSession {
      private final Map<NmeEntityId, SqlExpressionTemplate.SqlExpressionTemplateRuntime.SqlExpressionTemplateInstance> templates;

      private Session(IExpressionExecutionContext ctx) throws SQLException {
        // Each session gets its own instances, so batches from different sessions do not share
        // pending rows.
        this.templates = new HashMap<>(Instance.this.templates.size());
        for (Map.Entry<NmeEntityId, SqlExpressionTemplate.SqlExpressionTemplateRuntime> t : Instance.this.templates.entrySet()) {
          this.templates.put(t.getKey(), t.getValue().createInstance(ctx, dataSource));
        }
      }

      @Override
      public void publish(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events, IExpressionEvaluationContext ctx)
              throws Exception {
        for (INmeDataChangeEventFormat.INmeDataChangeEvent event : events) {
          // Events whose entity has no template are skipped without error.
          SqlExpressionTemplate.SqlExpressionTemplateRuntime.SqlExpressionTemplateInstance s = templates.get(event.getEntityId());
          if (s != null) {
            s.add(event.getData(), ctx);
          }
        }
        // Every instance is committed after the batch, including those that received no events in
        // it.
        for (SqlExpressionTemplate.SqlExpressionTemplateRuntime.SqlExpressionTemplateInstance i : templates.values()) {
          i.commit();
        }
      }

      @Override
      public void close() throws Exception {
        // Each template is committed before it is closed, so rows added after the last publish are
        // still written. Every template is closed; the first failure is rethrown at the end.
        Exception failure = null;
        for (SqlExpressionTemplate.SqlExpressionTemplateRuntime.SqlExpressionTemplateInstance i : templates.values()) {
          try {
            i.commit();
          } catch (Exception e) {
            if (failure == null) {
              failure = e;
            } else {
              failure.addSuppressed(e);
            }
          }
          try {
            i.close();
          } catch (Exception e) {
            if (failure == null) {
              // The failure != e test avoids adding an exception as suppressed to itself, which
              // Throwable.addSuppressed rejects with IllegalArgumentException.
              failure = e;
            } else if (failure != e) {
              failure.addSuppressed(e);
            }
          }
        }
        if (failure != null) {
          throw failure;
        }
      }
    }
  }
}
