/*
 * Forwards data-change events to a plan without reshaping them beyond one row per event. The
 * runtime produces exactly the entities the given predicate accepts and groups events by entity
 * id, turning each event into a map of metadata, new data and old data that the caller's
 * transformer converts further.
 */
package com.garnolor.nme.dqc.event;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPlanAdapter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class SimpleEventAdapter implements INmeEventPlanAdapter {

    private INmeEventPlanAdapterRuntime createRuntime(Predicate<NmeEntityId> canAcceptEntity) {
        return new SimpleEventAdapterRuntime(canAcceptEntity);
    }

    @Override
    public INmeEventPlanAdapterRuntime createRuntime(INmeConfigContext ctx, Predicate<NmeEntityId> isInputed, INmeDataModel dataModel) {
        return createRuntime(isInputed);
    }

    private class SimpleEventAdapterRuntime implements INmeEventPlanAdapterRuntime {

        private final Predicate<NmeEntityId> produced;

        private SimpleEventAdapterRuntime(Predicate<NmeEntityId> isInputed) {
            this.produced = isInputed;
        }

        @Override
        public <T> Map<NmeEntityId, List<T>> transform(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events, Function<Map<String, Object>, T> transformer) {
            return StreamSupport.stream(events.spliterator(), false)
                    .collect(Collectors.groupingBy(
                            INmeDataChangeEventFormat.INmeDataChangeEvent::getEntityId,
                            Collectors.mapping(((Function<INmeDataChangeEventFormat.INmeDataChangeEvent, Map<String, Object>>) this::createEventData).andThen(transformer), Collectors.toList()))
                    );
        }

        @Override
        public Predicate<NmeEntityId> isProduced() {
            return produced;
        }

        /**
         * Each event gets a new map filled in the order metadata, new values, old values.
         */
        private Map<String, Object> createEventData(INmeDataChangeEventFormat.INmeDataChangeEvent event) {
            final Map<String, Object> sdr = new HashMap<>();
            fillEventMetaData(sdr, event);
            fillEventNewData(sdr, event);
            fillEventOldData(sdr, event);

            return sdr;
        }
    }
}
