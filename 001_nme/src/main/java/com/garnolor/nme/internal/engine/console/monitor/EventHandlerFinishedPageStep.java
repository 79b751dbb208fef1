/*
 * Lists finished event-handler tasks in the web console and shows a detail view for one of them.
 * The list view loads every finished task from the engine's event-handler monitoring and renders
 * one table row per task. For a detail request, `getCollectionObject` turns the id in the URL into
 * a task, or null, and `doGetItem` receives that result. The detail view builds an information
 * section and a progress section, adding previous attempts when there is more than one. With the
 * `simple` parameter, the same two sections are written instead as a standalone HTML page. All
 * timing figures come from the task's last publish attempt.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import static com.garnolor.nme.internal.engine.console.monitor.NmeWebConsoleUtil.createEventHandlerPreviousAttemptSection;
import static com.garnolor.nme.internal.engine.console.monitor.NmeWebConsoleUtil.displaySubtasks;
import static com.garnolor.nme.internal.engine.console.monitor.NmeWebConsoleUtil.formatDateMs;
import static com.garnolor.nme.internal.engine.console.monitor.NmeWebConsoleUtil.getSimpleCss;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqc.commons.util.xml.IMarkupWriter;
import com.garnolor.dqc.commons.util.xml.IndentingXmlWriter;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.DefaultRenderingContext;
import com.garnolor.dqc.web.page.elements.IRenderingContext;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Table.TableRow;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.internal.engine.NmeEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class EventHandlerFinishedPageStep extends HierarchicalCollectionPageStepBase
{
	public static final String PATH = "eventHandlerFinished";
	public static final int PAGE_SIZE = 50;
	private final NmeEngine engine;

	public EventHandlerFinishedPageStep(NmeEngine engine)
	{
		this.engine = engine;
	}

	@Override
	public void doGet(Object element, IWebRequest request, Container container, IMessageResources ress)
	{
		doRender(element, request, container, ress);
	}

	/**
	 * An `NmeException` while loading replaces the table with an error message inside the section.
	 */
	private void doRender(Object element, IWebRequest request, Container container, IMessageResources ress)
	{
		INmeEventHandlerMonitoring ehMonitoring = engine.getDataModel().getEventHandlerMonitoring();
		Section s = container.addSection(ress.getMessage("nme.wc.monitoring.finishedTasks"), null);

		try
		{
			List<INmeEventHandlerTask> tasks = ehMonitoring.getFinishedTasks();
			renderTasks(s, tasks);
		}
		catch (NmeException e)
		{
			s.getContainer().addErrorMessage("Failed to load finished tasks", e.getMessage());
		}
	}

	private void renderTasks(Section section, List<INmeEventHandlerTask> tasks)
	{
		Table table = section.getContainer().addTable();
		Table.TableHeader hdr = table.addTableHeader();
		hdr.addCell("Id");
		hdr.addCell("Task Id");
		hdr.addCell("EventHandler Name");
		hdr.addCell("State");
		hdr.addCell("Started");
		hdr.addCell("Finished");
		hdr.addCell("Duration");

		for (INmeEventHandlerTask task : tasks)
		{
			Table.TableRow row = table.addTableRow();
			String strId = Long.toString(task.getId());
			// The relative link `id/` opens this step's item view for the task.
			row.addCell().getContainer().addLink(strId + "/", strId);
			if(task.getTaskId() > 0)
			{
				// Only positive task ids link to the executor page. Zero or negative ids appear as
				// plain text.
				row.addCell().getContainer().addLink("../executor/" + task.getTaskId() + "/", Long.toString(task.getTaskId()));
			}
			else
			{
				row.addCell(Long.toString(task.getTaskId()));
			}
			row.addCell(task.getEventHandlerName());
			row.addCell(task.getState().toString());

			NmeEventHandlerTaskPublishAttempt attempt = NmeEventHandlerTaskPublishAttempt.getLast(task);
			if (attempt != null && attempt.getProgress() != null)
			{
				Date start = attempt.getProgress().getStartTimestamp();
				Date end = attempt.getProgress().getFinishTimestamp();

				//Started
				row.addCell(DateUtil.formatUsDate(start));

				//Finished
				row.addCell(DateUtil.formatUsDate(end));

				if (start != null && end != null)
				{
					// Duration is finish minus start in milliseconds. For example, a 10:00:00
					// start and a 10:01:30 finish give 90000 ms, which is passed to `formatTime`.
					row.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));
				}
				else
				{
					row.addCell();
				}
			}
			else
			{
				row.addCell(); //Started
				row.addCell(); //Finished
				row.addCell(); //Duration
			}
		}
	}

	@Override
	public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res)
	{
		// `element` is what `getCollectionObject` returned for the URL id. It is null when the
		// lookup threw `NmeException`.
		INmeEventHandlerTask task = (INmeEventHandlerTask) element;

		if (task == null)
		{
			container.addErrorMessage("Task not found", "Task not found");
			return;
		}

		// In simple mode the page is written straight to the response, and nothing is added to
		// `container`. An `IOException` is only printed.
		if (request.getParameter("simple") != null)
		{
			try
			{
				dumpTaskInfoHtml(request, task, res);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
		}

		createTaskInfoSection(task, container);
		createTaskProgressSection(task, container);

		// The previous-attempts section appears only when there are at least two publish attempts.
		if (task.getPublishAttempts().size() > 1)
		{
			createEventHandlerPreviousAttemptSection(task, container);
		}
	}

	private void createTaskInfoSection(INmeEventHandlerTask task, Container container)
	{
		Section s = container.addSection("Task Information", null);
		Table t = s.getContainer().addTable();
		TableRow tr =  t.addTableRow();

		tr.addHeaderCell("Id");
		tr.addCell(task.getId());

		tr =  t.addTableRow();
		tr.addHeaderCell("Task Id");
		// The link climbs two levels because the item page sits one level below the list page.
		// Unlike the list, it is built whatever the task id's value.
		tr.addCell().getContainer().addLink("../../executor/" + task.getTaskId() + "/", Long.toString(task.getTaskId()));

		tr =  t.addTableRow();
		tr.addHeaderCell("EventHandler Name");
		tr.addCell(task.getEventHandlerName());

		tr =  t.addTableRow();
		tr.addHeaderCell("State");
		tr.addCell(task.getState().name());

		NmeEventHandlerTaskPublishAttempt attempt = NmeEventHandlerTaskPublishAttempt.getLast(task);

		if (attempt != null && attempt.getProgress() != null)
		{
			INmeTaskProgressInfo progress = attempt.getProgress();

			//Started
			tr =  t.addTableRow();
			tr.addHeaderCell("Started");
			Date start = progress.getStartTimestamp();
			// The cell's `title` attribute carries the timestamp formatted by `formatDateMs`, next
			// to the `formatUsDate` display text.
			tr.addCell(DateUtil.formatUsDate(start)).setAttribute("title", formatDateMs(start));

			//Finished
			tr =  t.addTableRow();
			tr.addHeaderCell("Finished");
			Date end = progress.getFinishTimestamp();
			tr.addCell(DateUtil.formatUsDate(end)).setAttribute("title", formatDateMs(end));

			if (start != null && end != null)
			{
				//Duration
				tr =  t.addTableRow();
				tr.addHeaderCell("Duration");
				tr.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));
			}
			else if (start != null)
			{
				// Show elapsed time in case the task is still running
				tr =  t.addTableRow();
				tr.addHeaderCell("Elapsed time");
				tr.addCell(TimeUtil.formatTime(System.currentTimeMillis() - start.getTime()));
			}
		}
	}

	private void createTaskProgressSection(INmeEventHandlerTask task, Container container)
	{
		Section s = container.addSection("Progress Monitoring", null);

		NmeEventHandlerTaskPublishAttempt attempt = NmeEventHandlerTaskPublishAttempt.getLast(task);
		// The placeholder covers three cases: no attempt, no progress info, or progress without
		// child entries.
		if (attempt == null || attempt.getProgress() == null || attempt.getProgress().getChildren().isEmpty())
		{
			//No data to display
			s.getContainer().addParagraph("No detailed information available.");
		}
		else
		{
			displaySubtasks(s.getContainer(), attempt.getProgress().getChildren(), false);
		}
	}

	private void dumpTaskInfoHtml(IWebRequest request, INmeEventHandlerTask task, IMessageResources res) throws IOException
	{
		// A fresh `Container` is filled with the same two sections as the normal item view and
		// then rendered by hand.
		Container container = new Container();

		createTaskInfoSection(task, container);
		createTaskProgressSection(task, container);

		request.setResponseHeader("Content-type", "text/html; charset=UTF8");
		OutputStream os = request.getOutputStream();
		try
		{
			IMarkupWriter writer = new IndentingXmlWriter(request.getOutputStream(), "UTF-8", "  ", false);
			IRenderingContext context = new DefaultRenderingContext(request, res, "");

			// The page shell is written as raw text, with the CSS from `getSimpleCss` inlined. The
			// closing tags follow after the container markup.
			writer.rawText("<html><head><meta charset=\"UTF-8\" />" +
					"<style>" + getSimpleCss() + "</style>" +
					"</head><body>");

			container.render(writer, context);

			writer.rawText("</body></html>");
			writer.flush();
			writer.close();
		}
		finally
		{
			os.flush();
			os.close();
		}
	}

	@Override
	public String getLabel(Object element, IMessageResources res)
	{
		// Inside the item view the breadcrumb label is the task id. Otherwise it is the list
		// title.
		if (element instanceof INmeEventHandlerTask)
		{
			return Long.toString(((INmeEventHandlerTask) element).getId());
		}

		return "Event Handlers Finished Tasks";
	}

	@Override
	public Object getObject(Object parentObject)
	{
		return parentObject;
	}

	@Override
	public Object getCollectionObject(Object parentObject, String id)
	{
		// The URL segment is parsed with `Long.valueOf`. A monitoring failure yields null, which
		// `doGetItem` reports as "Task not found".
		INmeEventHandlerMonitoring ehMonitoring = engine.getDataModel().getEventHandlerMonitoring();
		try
		{
			return ehMonitoring.getFinishedTask(Long.valueOf(id));
		}
		catch (NmeException e)
		{
			return null;
		}
	}
}
