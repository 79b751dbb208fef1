/*
 * Wraps a delegate publisher so that only events accepted by a configured entity filter reach it.
 * When the runtime is created, the filter's runtime is built first. The delegate is then told
 * which entities it may receive by combining the incoming isInputed predicate with the filter's
 * isProduced predicate. Each session opens a filter session alongside the delegate session and
 * hands the delegate a lazily filtered view of each batch.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.engine.event.handler.filter.EntityFilter;
import com.google.common.collect.Iterables;

import java.util.function.Function;
import java.util.function.Predicate;

public class FilteringPublisher extends DelegatingPublisher {
  /**
   * Never null: the default is an empty EntityFilter and the setter replaces null with a new one.
   */
  private EntityFilter filter = new EntityFilter();

  @Override
  public INmeEventPublisher.INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
                                                 Predicate<NmeEntityId> isInputed, ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel) throws NmeConfigException {
    EntityFilter.EntityFilterRuntime filterRuntime = filter.createRuntime(ctx, getEntityEventFormat);
    // An entity counts as input for the delegate only when it was input to this publisher and the
    // filter can also produce it.
    return new FilteringPublisherRuntime(getEntityEventFormat, isInputed.and(filterRuntime.isProduced()), logger, ctx, filterRuntime, dataModel);
  }

  private class FilteringPublisherRuntime extends DelegatingPublisher.DelegatingPublisherRuntime {
    private final EntityFilter.EntityFilterRuntime filterRuntime;

    private FilteringPublisherRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, Predicate<NmeEntityId> isInputed, ILogger logger,
                                      INmeConfigContext ctx, EntityFilter.EntityFilterRuntime filterRuntime, INmeDataModel dataModel) throws NmeConfigException {
      super(getEntityEventFormat, isInputed, logger, ctx, dataModel);
      this.filterRuntime = filterRuntime;
    }

    @Override
    public INmeEventPublisher.INmeEventPublisherRuntime.INmeEventPublisherSession createSession(IExpressionExecutionContext ctx) throws Exception {
      return new FilteringPublisherSession(ctx);
    }

    public class FilteringPublisherSession extends DelegatingPublisher.DelegatingPublisherRuntime.DelegatingPublisherSession {
      private final EntityFilter.EntityFilterRuntime.EntityFilterSession filter;

      private FilteringPublisherSession(IExpressionExecutionContext ctx) throws Exception {
        super(ctx);
        // The filter session is created after super(ctx) has set up the delegate session, and it
        // is bound to the same execution context.
        this.filter = FilteringPublisherRuntime.this.filterRuntime.createSession(ctx);
      }

      private boolean accepted(IExpressionEvaluationContext ctx, INmeDataChangeEventFormat.INmeDataChangeEvent event) {
        return filter.accepted(ctx, event);
      }

      @Override
      public void publish(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events, IExpressionEvaluationContext ctx) throws Exception {
        // Guava's Iterables.filter returns a lazy view, so the filter runs while the delegate
        // iterates, with the same evaluation context. A delegate that iterates twice evaluates the
        // filter twice.
        getDelegate().publish(Iterables.filter(events, event -> FilteringPublisherSession.this.accepted(ctx, event)), ctx);
      }

    }
  }

  public EntityFilter getFilter() {
    return this.filter;
  }

  public void setFilter(EntityFilter filter) {
    // null restores an empty filter so sessions can always call accepted.
    this.filter = filter == null ? new EntityFilter() : filter;
  }
}
