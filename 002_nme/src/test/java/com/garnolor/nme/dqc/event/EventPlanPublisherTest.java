/*
 * Checks that an event plan publisher turns data-change events into rows and runs them through a
 * plan that writes a CSV file. A hand-written adapter runtime groups the events by entity id,
 * building each row with the test's toRow function. The plan's input step is named after the
 * events' entity, and its rows reach the CSV writer step. The publish helper makes a runtime,
 * opens a session, publishes once, closes the session and only then reads the file.
 */
package com.garnolor.nme.dqc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPlanAdapter;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeMasterModel;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class EventPlanPublisherTest {

    @TempDir
    File dir;

    /**
     * The fake's hashCode returns the id, and equals compares hash codes, so two events with the
     * same id count as equal. Every event carries the entity id ("party", "instance").
     */
    private static INmeDataChangeEventFormat.INmeDataChangeEvent event(long id) {
        return PlanTestSupport.fake(INmeDataChangeEventFormat.INmeDataChangeEvent.class,
                "getEntityId", NmeEntityId.create("party", "instance"), "hashCode", (int) id,
                "equals", (Function<Object[], Object>) a -> a[0] instanceof INmeDataChangeEventFormat.INmeDataChangeEvent && a[0].hashCode() == id);
    }

    /**
     * Publishes the events in one session through a plan whose input step has the given columns,
     * each event becoming the row that toRow gives; returns the CSV file the plan writes.
     */
    private String publish(String columns, Function<INmeDataChangeEventFormat.INmeDataChangeEvent, Map<String, Object>> toRow,
            INmeDataChangeEventFormat.INmeDataChangeEvent... events) throws Exception {
        // The input step id joins the two parts of the events' entity id. The written CSV shows
        // the grouped rows reach this step.
        PlanTestSupport.write(dir, "events.xml", "<plan><step id='party.instance' kind='input'>" + columns + "</step>"
                + "<step id='file' kind='csvWriter' from='party.instance' file='events.csv'/></plan>");
        INmeEventPlanAdapter.INmeEventPlanAdapterRuntime adapterRuntime = new INmeEventPlanAdapter.INmeEventPlanAdapterRuntime() {
            @Override
            public <T> Map<NmeEntityId, List<T>> transform(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events,
                    Function<Map<String, Object>, T> factory) {
                // Events are appended to their entity's list as they are iterated. Since all
                // events here share one entity id, they form a single list in arrival order.
                Map<NmeEntityId, List<T>> ret = new HashMap<>();
                for (INmeDataChangeEventFormat.INmeDataChangeEvent e : events) {
                    ret.computeIfAbsent(e.getEntityId(), k -> new java.util.ArrayList<>()).add(factory.apply(toRow.apply(e)));
                }
                return ret;
            }

            @Override
            public java.util.function.Predicate<NmeEntityId> isProduced() {
                // Every entity id is reported as produced.
                return id -> true;
            }
        };
        EventPlanPublisher publisher = new EventPlanPublisher();
        publisher.setPlanFileName("events.xml");
        // The faked adapter's createRuntime hands back the runtime defined above.
        publisher.setAdapter(PlanTestSupport.fake(INmeEventPlanAdapter.class, "createRuntime", adapterRuntime));
        INmeInstanceEntity party = PlanTestSupport.fake(INmeInstanceEntity.class, "getName", "party");
        // The model exposes exactly one instance entity, named "party", and no master views.
        INmeDataModel model = PlanTestSupport.fake(INmeDataModel.class,
                "getInstanceLayer", PlanTestSupport.fake(INmeInstanceModel.class, "getEntities", Collections.singletonList(party)),
                "getMasterModel", PlanTestSupport.fake(INmeMasterModel.class, "getMasterViews", Collections.emptyList()));
        INmeEventPublisher.INmeEventPublisherRuntime runtime = publisher.createRuntime(id -> null, id -> true, null,
                new PlanTestSupport.Context(dir), model);
        INmeEventPublisher.INmeEventPublisherRuntime.INmeEventPublisherSession session = runtime.createSession(null);
        session.publish(Arrays.asList(events), null);
        // The CSV is read only after close, so the assertions see everything the plan wrote during
        // the session.
        session.close();
        return new String(Files.readAllBytes(new File(dir, "events.csv").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void publishesTheEventsThroughThePlan() throws Exception {
        // There is no separator attribute on the writer step, and the output uses a comma. The id
        // 3 is the event's hashCode, widened to long to match the LONG column.
        assertEquals("id,event_type\n3,U\n", publish("<column name='id' type='LONG'/><column name='event_type'/>", e -> {
            Map<String, Object> data = new HashMap<>();
            data.put("id", (long) e.hashCode());
            data.put("event_type", "U");
            return data;
        }, event(3)));
    }

    /**
     * The events of one publish reach the plan in the order they came in.
     */
    @Test
    void keepsTheOrderOfTheEvents() throws Exception {
        // Events 3, 1 and 2 come out in that same order, not sorted by id.
        assertEquals("id\n3\n1\n2\n", publish("<column name='id' type='LONG'/>",
                e -> Collections.singletonMap("id", (long) e.hashCode()), event(3), event(1), event(2)));
    }
}
