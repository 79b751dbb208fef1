/*
 * Drives the "partyDelta" stream consumer of a test server by putting delta messages on the queue
 * nme.delta. It connects through an in-VM ActiveMQ connection to the server's broker. Loading is
 * checked by counting party records of the instance layer with a given source_id. count builds a
 * one-column equality filter, and waitFor polls it. Each test starts the consumer itself and
 * closes its JMS connection in finally, before the server closes. The first test covers start,
 * stop and restart together with the health state. The second covers recovery from FAILED.
 */
package com.garnolor.nme.internal.engine.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.HealthStatusService;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.mda.api.IMdmSecurityProvider;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.MdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.StorageExpressionOperator;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.stream.INmeStreamConsumer;
import com.garnolor.nme.internal.engine.mda.NmeMdaService;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamConsumersTest {

    @TempDir
    Path home;

    /**
     * The example's JMS stream consumer (stream.xml), started (it starts stopped unless
     * nme.stream.consumers.active), loads a party sent to its queue into the instance layer through
     * DeltaLoad and ProcessDeltaTransformer; stopped, it leaves the next message on the queue and
     * shows in the health service, and started again it loads it.
     */
    @Test
    void jmsConsumerLoadsDeltas() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            INmeStreamConsumer consumer = server.getEngine().getStreamInterface().getConsumerByName("partyDelta");
            IMdmEntityServiceApi parties = new NmeMdaService(server.getEngine()).getNmeProxyService()
                    .getEntityServiceApi(server.getEngine().getDataModel().getInstanceLayer().getEntity("party"));
            // create=false attaches to the broker the server already runs instead of creating a
            // new embedded one.
            Connection c = new ActiveMQConnectionFactory("vm://nme?create=false").createConnection();
            try {
                Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                consumer.start();
                assertEquals(INmeStreamConsumer.NmeStreamConsumerStatus.ACTIVE, consumer.getStatus());
                s.createProducer(s.createQueue("nme.delta")).send(s.createTextMessage(party("S1", "Eve Stream")));
                // waitFor polls for up to 20 seconds, so a slow load still passes.
                assertTrue(waitFor(parties, "S1"), "S1 not loaded");

                consumer.stop();
                assertEquals(INmeStreamConsumer.NmeStreamConsumerStatus.STOPPED, consumer.getStatus());
                HealthStatusService health = (HealthStatusService) server.getServerConfig().getServiceRegistry()
                        .findService(IHealthStatusProviderService.class);
                // A stopped consumer is reported as UNKNOWN under the health path mdm / Stream
                // Consumers / partyDelta.
                assertEquals(HealthState.UNKNOWN, health.getRootSensorGroupProvider().getSubGroup("mdm").getSubGroup("Stream Consumers")
                        .getSensor("partyDelta").getState());
                s.createProducer(s.createQueue("nme.delta")).send(s.createTextMessage(party("S2", "Max Stream")));
                // The fixed pause gives a consumer that was still running time to pick up S2. A
                // count of 0 afterwards shows that the message stayed on the queue.
                Thread.sleep(1500);
                assertEquals(0, count(parties, "S2"));
                consumer.start();
                // The S2 message left queued while the consumer was stopped is delivered after
                // this start.
                assertTrue(waitFor(parties, "S2"), "S2 not loaded after the restart");
            } finally {
                c.close();
            }
        }
    }

    /**
     * A consumer failed by too many bad messages can be stopped, which stops its loader, and
     * started again it loads the next party.
     */
    @Test
    void failedJmsConsumerStopsAndStartsAgain() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            INmeStreamConsumer consumer = server.getEngine().getStreamInterface().getConsumerByName("partyDelta");
            IMdmEntityServiceApi parties = new NmeMdaService(server.getEngine()).getNmeProxyService()
                    .getEntityServiceApi(server.getEngine().getDataModel().getInstanceLayer().getEntity("party"));
            Connection c = new ActiveMQConnectionFactory("vm://nme?create=false").createConnection();
            try {
                Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                consumer.start();
                // Ten truncated deltas, each an unclosed XML fragment, are sent to drive the
                // consumer into FAILED.
                for (int i = 0; i < 10; i++) {
                    s.createProducer(s.createQueue("nme.delta")).send(s.createTextMessage("<delta><party>"));
                }
                // Polls every 100 ms for up to 20 seconds. The loop also ends on timeout, so the
                // assertion below decides the outcome.
                long end = System.currentTimeMillis() + 20000;
                while (consumer.getStatus() != INmeStreamConsumer.NmeStreamConsumerStatus.FAILED && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
                assertEquals(INmeStreamConsumer.NmeStreamConsumerStatus.FAILED, consumer.getStatus());

                // Stopping a FAILED consumer is required before it can be started again in this
                // sequence.
                consumer.stop();
                consumer.start();
                s.createProducer(s.createQueue("nme.delta")).send(s.createTextMessage(party("S3", "Ida Stream")));
                assertTrue(waitFor(parties, "S3"), "S3 not loaded after the restart");
            } finally {
                c.close();
            }
        }
    }

    /**
     * Builds a one-party delta with origin crm#party and city Brno. For example, party("S1", "Eve
     * Stream") yields source_id S1 and src_name Eve Stream.
     */
    private static String party(String id, String name) {
        return "<delta><party><origin>crm#party</origin><source_id>" + id + "</source_id><src_name>" + name
                + "</src_name><src_city>Brno</src_city></party></delta>";
    }

    static long count(IMdmEntityServiceApi parties, String sourceId) {
        // Minimal filter column: only the name source_id and its STRING type are supplied.
        IMdmFilterColumn column = new IMdmFilterColumn() {
            @Override
            public String getName() {
                return "source_id";
            }

            @Override
            public EntityColumnType getType() {
                return EntityColumnType.STRING;
            }
        };
        // Counts the records whose source_id equals the given value, with the ALL_ROWS security
        // provider.
        return parties.countOfRecords(MdmEntityFilter.builder().addColumnCondition(column, StorageExpressionOperator.EQ, Value.of(sourceId), true).build(),
                IMdmSecurityProvider.ALL_ROWS);
    }

    /**
     * Returns true only once exactly one record matches. A count of 2 keeps polling until the
     * 20-second limit, so duplicate loads make it return false. Checks run every 200 ms.
     */
    static boolean waitFor(IMdmEntityServiceApi parties, String sourceId) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (count(parties, sourceId) == 1) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }
}
