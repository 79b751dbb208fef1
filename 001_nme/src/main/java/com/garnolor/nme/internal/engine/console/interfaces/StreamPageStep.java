/*
 * Lists the engine's stream consumers with their state and a Start or Stop button each, and
 * toggles a consumer when its button is posted. doGet encodes the consumer's state at render time
 * and its name into the button's action id. doPost splits that id, stops the consumer if the
 * encoded state was ACTIVE and starts it otherwise. It then redirects back through
 * NmeWebConsoleUtil.
 */
package com.garnolor.nme.internal.engine.console.interfaces;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.PreformattedText;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamConsumer;
import com.garnolor.nme.internal.engine.NmeEngine;
import com.garnolor.nme.internal.engine.console.monitor.NmeWebConsoleUtil;

/**
 * Page of stream operations.
 */
public class StreamPageStep extends HierarchicalPageStepBase {
  public static final String PATH = "stream";
  /**
   * Separates state and name in action ids; enum constant names cannot contain it, so its first
   * occurrence always ends the state part.
   */
  private static final String DELIMITER = "-";

  @Override
  public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
    NmeEngine engine = (NmeEngine) element;
    boolean readOnlyNode = engine.getReadWriteModeSwitcher().isReadOnly();
    Section section = container.addSection("Stream consumers", new Paragraph("List of deployed stream consumers"));
    Grid grid = new Grid();
    section.getContainer().add(grid);

    Table.TableHeader header = grid.addTableHeader();
    header.addCell("Name");
    header.addCell("State");
    header.addCell("Action");

    for (INmeStreamConsumer consumer : engine.getStreamInterface().getConsumers()) {
      Table.TableRow row = grid.addTableRow();
      row.addCell(consumer.getName());
      // A failed consumer shows its state plus the full stack trace of its recorded error.
      if (consumer.getStatus() == INmeStreamConsumer.NmeStreamConsumerStatus.FAILED) {
        Table.TableCell cell = row.addCell();
        cell.getContainer().add(new Paragraph(consumer.getStatus().name()));
        cell.getContainer().add(new PreformattedText(ExceptionUtil.collectStackTrace(consumer.getError())));
      } else {
        row.addCell(consumer.getStatus().name());
      }

      // For an active consumer named orders-feed the action id is ACTIVE-orders-feed and the label
      // is Stop; any other state gets the label Start.
      FormSubmitButton fsb = new FormSubmitButton(consumer.getStatus().name() + DELIMITER + consumer.getName(),
          consumer.getStatus() == INmeStreamConsumer.NmeStreamConsumerStatus.ACTIVE ? "Stop" : "Start");
      // On a read-only node every button is rendered disabled.
      if (readOnlyNode) {
        fsb.setAttribute("disabled", "disabled");
      }
      row.addCell().getContainer().add(fsb);
    }
  }

  @Override
  public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) {
    NmeEngine engine = (NmeEngine) element;

    // status name first, the rest is the consumer name (which may contain the delimiter)
    String[] actions = actionId.split(DELIMITER, 2);
    // The action follows the state captured when the page was rendered, not the consumer's current
    // state.
    INmeStreamConsumer.NmeStreamConsumerStatus status = INmeStreamConsumer.NmeStreamConsumerStatus.valueOf(actions[0]);
    String consumerName = actions[1];

    try {
      INmeStreamConsumer consumer = engine.getStreamInterface().getConsumerByName(consumerName);
      // ACTIVE means stop; every other encoded state, FAILED included, means start.
      if (status == INmeStreamConsumer.NmeStreamConsumerStatus.ACTIVE) {
        consumer.stop();
      } else {
        consumer.start();
      }
    } catch (NmeException e) {
      // Engine errors from the lookup, stop or start propagate wrapped as unchecked.
      throw new WrappingRuntimeException(e);
    }

    NmeWebConsoleUtil.redirect(container, request);
  }

  @Override
  public String getLabel(Object element, IMessageResources res) {
    return "Stream consumers";
  }

  @Override
  public Object getObject(Object parentObject) {
    return parentObject;
  }
}
