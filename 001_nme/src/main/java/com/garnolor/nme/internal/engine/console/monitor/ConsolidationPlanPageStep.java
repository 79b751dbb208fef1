/*
 * Shows the engine's consolidation plan in the web console, either as an HTML table or as an XML
 * download. Both paths walk `engine.getDataModel().getConsolidationPlan()` in the order it
 * returns. `doGet` picks the path from the request. For the table, each action gets one row built
 * from its own text, its sorted provided and required action names (`printSet`), and its entity
 * locks (`renderLocks`). The XML path writes only one step id per action.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Table.TableHeader;
import com.garnolor.dqc.web.page.elements.Table.TableRow;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.internal.engine.NmeEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;

import org.w3c.dom.Element;

public class ConsolidationPlanPageStep extends HierarchicalPageStepBase
{
	public static final String PATH = "operationPlan";
	private final NmeEngine engine;

	public ConsolidationPlanPageStep(NmeEngine engine)
	{
		this.engine = engine;
	}

	@Override
	public void doGet(Object element, IWebRequest request, Container container, IMessageResources ress) throws IOException
	{
		// Any value of the `xml` parameter, even an empty one, switches to the XML output. The
		// link added at the end of the table sends `xml=true` to this same page.
		if (request.getParameter("xml") != null)
		{
			dumpXml(request);
			return;
		}

		Section s =  container.addSection("Operation Plan", null);
		Table t =  s.getContainer().addTable();
		TableHeader hdr = t.addTableHeader();

		hdr.addCell("Operation");
		hdr.addCell("Provides");
		hdr.addCell("Requires");
		hdr.addCell("Locks");

		for (INmeConsolidationAction act : engine.getDataModel().getConsolidationPlan())
		{
			TableRow row = t.addTableRow();
			row.addCell(act.toString());
			row.addCell(printSet(act.getProvidedActions()));
			row.addCell(printSet(act.getRequiredActions()));
			row.addCell(renderLocks(act));
		}

		s.getContainer().addParagraph().getContainer().addLink("?xml=true", "Get plan as XML");
	}

	/**
	 * Lists read entities first, each tagged `[R]`, then written entities, each tagged `[RW]`. For
	 * example, read A and written B give "A[R], B[RW]". The separator depends on the buffer
	 * length, so the first entry has no leading comma. An action with no entities gives an empty
	 * cell.
	 */
	private String renderLocks(INmeConsolidationAction act)
	{
		StringBuilder sb = new StringBuilder();
		for (INmeEntityBase ent : act.getReadEntities())
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(ent.toString()).append("[R]");;
		}

		for (INmeEntityBase ent : act.getWrittenEntities())
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(ent.toString()).append("[RW]");;
		}

		return sb.toString();
	}

	private void dumpXml(IWebRequest request) throws IOException
	{
		Element root = XmlDomUtil.createSingleElementDocument("plan");
		root.setAttribute("taskId", "MasterDataConsolidation");
		Element stepsEl = XmlDomUtil.appendNewElement(root, "steps");

		for (INmeConsolidationAction act : engine.getDataModel().getConsolidationPlan())
		{
			Element el = XmlDomUtil.appendNewElement(stepsEl, "step");
			// The step id is the same `toString()` text shown in the table's Operation column.
			el.setAttribute("id", act.toString());
		}

		request.setResponseHeader("Content-type", "text/xml; charset=UTF8");
		OutputStream os = request.getOutputStream();
		// The `finally` block flushes and closes the response stream even when `XmlPrinter.write`
		// throws.
		try
		{
			XmlPrinter.write(root, "UTF-8", os, true);
		}
		finally
		{
			os.flush();
			os.close();
		}
	}

	/**
	 * Copies the set into an array and sorts it, so the cell text does not depend on the set's
	 * iteration order. For example, {"b","a"} becomes "a, b". It is used for both provided and
	 * required action names.
	 */
	private String printSet(Set<String> requiredActions)
	{
		String[] arr = requiredActions.toArray(new String[requiredActions.size()]);
		Arrays.sort(arr);
		return StringUtil.join(arr, ", ");
	}

	@Override
	public String getLabel(Object element, IMessageResources res)
	{
		return "Operation Plan";
	}

	@Override
	public Object getObject(Object parentObject)
	{
		return parentObject;
	}
}
