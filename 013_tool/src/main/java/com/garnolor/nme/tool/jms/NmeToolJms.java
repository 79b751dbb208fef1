/*
 * Reads requests.csv line by line and sends each line as a text message to a JMS queue, printing a
 * running count after each send and END at the close. JmsConnector builds a JNDI context backed by
 * the ActiveMQ factory, and main looks up the destination in it before connecting. A failure while
 * reading or sending is printed and ends the loop. The connection is stopped and closed whether or
 * not sending succeeded.
 */
package com.garnolor.nme.tool.jms;

import com.garnolor.dqc.commons.io.StreamUtils;
import com.garnolor.dqc.jms.JmsConnector;
import com.garnolor.dqc.jms.config.JmsConnectionResource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

public class NmeToolJms {

  public static void main(String[] args) throws Exception {

    Properties contextProperties = new Properties();
    contextProperties.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
    contextProperties.setProperty("java.naming.provider.url", "tcp://localhost:61616");

    // The queue.<name> property is how the ActiveMQ JNDI factory binds a queue, which is what lets
    // the lookup below find esb.event.queue.
    contextProperties.setProperty("queue.esb.event.queue", "esb.event.queue");

    JmsConnectionResource res = new JmsConnectionResource("esbEvents", "QueueConnectionFactory", null, null,
        contextProperties);
 
    JmsConnector connector = new JmsConnector(res, null);

    InitialContext initialContext = connector.getInitialContext();

    Destination destination = (Destination) initialContext.lookup("esb.event.queue");
    
    Connection connection = null;
    
    try {
      connection = connector.connect();
      connection.start();
      // Non-transacted session; the acknowledge mode only matters for consumers, and only a
      // producer is created here.
      Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
      MessageProducer producer = session.createProducer(destination);
      producer.setPriority(3);
      BufferedReader br = null;
      try {
        long count = 0;
        // Resolved against the working directory; every line, including an empty one, becomes one
        // message.
        br = new BufferedReader(new FileReader("requests.csv"));
        String line;
        while ((line = br.readLine()) != null) {
          // A failed send throws out of the loop, so later lines are not sent, and the count shows
          // how many went out.
          sendRecord(session, producer, line);
          System.out.println(++count);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      } finally {
        StreamUtils.safeClose(br);
      }

    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      if (connection != null) {
        connection.stop();
        connection.close();
      }
    }
    
    System.out.println("END");

  }
  
  /**
   * Wraps one line in a TextMessage and sends it with the producer's priority of 3.
   */
  private static void sendRecord(Session session, MessageProducer producer, String text) throws JMSException {
    TextMessage tm = session.createTextMessage(text);
    
    Date d = new Date();
    tm.setJMSTimestamp(d.getTime());

    producer.send(tm);    
  }

}
