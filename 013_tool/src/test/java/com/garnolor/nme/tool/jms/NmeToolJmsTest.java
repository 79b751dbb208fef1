/*
 * Runs the JMS tool as a separate JVM against an embedded, non-persistent broker on the tool's
 * fixed address. The tool's working directory is a temp folder holding requests.csv. Once the
 * process exits with output ending in END, the test consumes esb.event.queue through the in-VM
 * connector. It checks that every line, the empty one included, arrived in order with priority 3,
 * and that no extra message follows. The broker is stopped in a finally block.
 */
package com.garnolor.nme.tool.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NmeToolJms run as its own program, in a directory holding requests.csv, against an embedded
 * ActiveMQ broker on localhost:61616 (the address the tool is written for).
 */
class NmeToolJmsTest {

  /**
   * This fresh directory becomes the working directory of the child process.
   */
  @TempDir
  Path dir;

  /**
   * The tool's address is fixed; another build running this test at the same time holds it for a
   * second or two.
   */
  private static BrokerService startBroker() throws Exception {
    // Up to 30 attempts are made, 1 second apart; each failed broker is stopped before the next is
    // built, and the 30th failure is rethrown.
    for (int attempt = 1;; attempt++) {
      BrokerService broker = new BrokerService();
      // With no persistent store and no JMX, the broker leaves no files behind and registers no
      // MBeans.
      broker.setPersistent(false);
      broker.setUseJmx(false);
      try {
        broker.addConnector("tcp://localhost:61616");
        broker.start();
        return broker;
      } catch (IOException e) {
        broker.stop();
        if (attempt == 30) {
          throw e;
        }
        Thread.sleep(1000);
      }
    }
  }

  @Test
  void sendsEveryLineOfRequestsCsv() throws Exception {
    BrokerService broker = startBroker();
    try {
      // The empty middle line checks that blank lines are sent too, since the received list must
      // equal these lines exactly.
      List<String> lines = List.of("<event id=\"1\"/>", "", "<event id=\"3\"/>");
      Files.write(dir.resolve("requests.csv"), lines);

      // The child uses the same java binary and classpath as the test, so the tool and the
      // ActiveMQ client classes are available to it.
      Process tool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
          "-cp", System.getProperty("java.class.path"), NmeToolJms.class.getName())
          .directory(dir.toFile()).redirectErrorStream(true).start();
      // All output is read before waitFor so that the child never blocks on a full pipe; stderr is
      // merged into this stream.
      String output = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(tool.waitFor(60, TimeUnit.SECONDS));
      // The output is passed as the failure message, so it is shown if the check fails.
      assertTrue(output.endsWith("END" + System.lineSeparator()), output);

      // With create=false the vm transport connects to the broker started above instead of
      // creating a new embedded broker.
      Connection connection = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
      try {
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(session.createQueue("esb.event.queue"));
        List<String> received = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
          // Each message gets 5 seconds to arrive; a missing one yields null and fails the test on
          // getText.
          TextMessage message = (TextMessage) consumer.receive(5000);
          received.add(message.getText());
          assertEquals(3, message.getJMSPriority());
        }
        assertEquals(lines, received);
        // A short extra receive confirms that no further message was sent.
        assertNull(consumer.receive(200));
      } finally {
        connection.close();
      }
    } finally {
      broker.stop();
      // Waiting until the broker is fully stopped frees the fixed port for the next run.
      broker.waitUntilStopped();
    }
  }

}
