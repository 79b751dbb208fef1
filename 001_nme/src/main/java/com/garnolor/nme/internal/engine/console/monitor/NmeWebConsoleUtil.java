/*
 * Helpers shared by the monitoring console pages: they redirect a request to its own path, format
 * timestamps to the millisecond, and render task progress trees and earlier publish attempts as
 * tables. The public displaySubtasks adds a header and then recurses through the progress tree.
 * Each level indents names with non-breaking spaces, and computePerformanceDetail supplies a
 * records-per-second tooltip. createEventHandlerPreviousAttemptSection reuses displaySubtasks for
 * each earlier attempt with stillRunning set to false. One formatter instance is shared by all
 * methods, and getSimpleCss supplies the styles the page sections use.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.PreformattedText;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Table.TableCell;
import com.garnolor.dqc.web.page.elements.Table.TableHeader;
import com.garnolor.dqc.web.page.elements.Table.TableRow;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.exec.NmeTaskResult;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

public class NmeWebConsoleUtil {
    /**
     * Millisecond pattern used for hover tooltips and for formatDateMs; a single static instance
     * serves every call in this class.
     */
    private static final ThreadSafeSimpleDateFormat DATE_FORMAT_MILISECONDS = new ThreadSafeSimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Sends the client to the request's own path, which makes the page reload by GET after an
     * action. A wrapped URISyntaxException and an IOException are reported as a paragraph in the
     * container instead of being thrown; a wrapped exception with any other cause is rethrown
     * unchanged.
     */
    public static void redirect(Container container, IWebRequest request) {
        String newUrl = request.getPath();
        try {
            request.sendRedirect(newUrl);
        } catch (WrappingRuntimeException e) {
            // The wrapper hides the real cause, so it is unwrapped before deciding whether the
            // failure can be shown on the page.
            Throwable t = ExceptionUtil.unwrapException(e);
            if (t instanceof URISyntaxException) {
                container.add(new Paragraph("Illegal URL to redirect : '" + newUrl + "' ( " + t.getMessage() + ")"));
            } else {
                throw e;
            }
        } catch (IOException e) {
            container.add(new Paragraph("IO Error redirecting page: " + e.getMessage()));
        }
    }

    /**
     * Null input gives null instead of an exception, so callers can pass optional timestamps
     * directly.
     */
    public static String formatDateMs(Date d) {
        if (d == null) {
            return null;
        }

        return DATE_FORMAT_MILISECONDS.format(d);
    }

    /**
     * Builds the five-column table, then fills it through the recursive overload starting with an
     * empty prefix. stillRunning decides whether an item with no finish time shows the time
     * elapsed until now.
     */
    public static void displaySubtasks(Container c, List<INmeTaskProgressInfo> progress, boolean stillRunning) {
        Table t = c.addTable();
        TableHeader hdr = t.addTableHeader();
        hdr.addCell("Subtask");
        hdr.addCell("Started");
        hdr.addCell("Finished");
        hdr.addCell("Duration");
        hdr.addCell("Detail");
        displaySubtasks(t, progress, "", stillRunning);
    }

    /**
     * Rows are added depth-first, so each item is immediately followed by its children and the
     * table reads as an indented tree. Each level adds two non-breaking spaces, which HTML does
     * not collapse; a grandchild named "load" appears with four leading spaces.
     */
    private static void displaySubtasks(Table t, List<INmeTaskProgressInfo> progress, String prefix,
            boolean stillRunning) {
        for (INmeTaskProgressInfo item : progress) {
            TableRow tr = t.addTableRow();
            tr.addCell(prefix + item.getName());

            Date start = item.getStartTimestamp();
            Date end = item.getFinishTimestamp();

            // The visible cell shows the US date format, and the title attribute adds the
            // millisecond timestamp as a hover tooltip only when the date exists.
            TableCell tc = tr.addCell(DateUtil.formatUsDate(start));
            if (start != null) {
                tc.setAttribute("title", DATE_FORMAT_MILISECONDS.format(start));
            }

            tc = tr.addCell(DateUtil.formatUsDate(end));
            if (end != null) {
                tc.setAttribute("title", DATE_FORMAT_MILISECONDS.format(end));
            }

            // Computed once and reused as the tooltip on both the duration cell and the detail
            // cell.
            String perfDetail = computePerformanceDetail(item, stillRunning);

            // Only when both timestamps exist is the duration fixed; with only a start and
            // stillRunning set, it is measured to now and marked with " +" as open-ended.
            if (start != null && end != null) {
                tc = tr.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));
                if (perfDetail != null) {
                    tc.setAttribute("title", perfDetail);
                }
            } else if (start != null && stillRunning) {
                tc = tr.addCell(TimeUtil.formatTime(System.currentTimeMillis() - start.getTime()) + " +");
                if (perfDetail != null) {
                    tc.setAttribute("title", perfDetail);
                }
            } else {
                // An empty cell keeps the row at five cells, so Detail stays under its header.
                tr.addCell("");
            }

            tc = tr.addCell(item.getDetail());
            if (perfDetail != null) {
                tc.setAttribute("title", perfDetail);
            }

            // The deeper prefix makes children indent one level further; stillRunning is passed
            // down unchanged.
            displaySubtasks(t, item.getChildren(), prefix + "\u00A0\u00A0", stillRunning);
        }
    }

    /**
     * One "Previous Attempt" section is added for each attempt except the last; subList's
     * exclusive end of size-1 drops it, so three attempts give two sections. Each section holds
     * result rows when a result exists, then timing rows and a subtask table when progress exists.
     */
    public static void createEventHandlerPreviousAttemptSection(INmeEventHandlerTask task,
            Container container) {

        for (NmeEventHandlerTaskPublishAttempt attempt : task.getPublishAttempts().subList(0, task.getPublishAttempts().size() - 1)) {
            Section s = container.addSection("Previous Attempt", null);

            Table t = s.getContainer().addTable();

            NmeTaskResult result = attempt.getResult();

            if (result != null) {

                TableRow tr = t.addTableRow();
                tr.addHeaderCell("Result");
                tr.addCell(result.getResultCode().toString());

                if (result.hasException()) {
                    tr = t.addTableRow();
                    tr.addHeaderCell("Detailed message");
                    // Preformatted text keeps the line breaks of a multi-line exception message.
                    tr.addCell().getContainer().add(new PreformattedText(result.getExceptionMessage()));
                }
            }

            INmeTaskProgressInfo progress = attempt.getProgress();
            if (progress != null) {

                TableRow tr = t.addTableRow();
                tr.addHeaderCell("Started");
                Date start = (progress).getStartTimestamp();
                tr.addCell(DateUtil.formatUsDate(start));

                tr = t.addTableRow();
                tr.addHeaderCell("Finished");
                Date end = (progress).getFinishTimestamp();
                tr.addCell(DateUtil.formatUsDate(end));

                tr = t.addTableRow();
                tr.addHeaderCell("Duration");
                // Duration is finish minus start in milliseconds, rendered by TimeUtil.
                tr.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));

                // The subtask table sits below the attempt table in the same section; false is
                // passed because an earlier attempt is no longer running.
                displaySubtasks(s.getContainer(), attempt.getProgress().getChildren(), false);
            }
        }
    }

    /**
     * A volume below 0.5 counts as no records and gives no tooltip, as does a missing start or a
     * missing end when not running. The rate is count*1000/elapsed ms; 2500 records over 2000 ms
     * gives "1250.00 records/s".
     */
    private static String computePerformanceDetail(INmeTaskProgressInfo item, boolean stillRunning) {
        double count = item.getVolumeMeasure();
        if (count < 0.5) {
            return null;
        }

        Date start = item.getStartTimestamp();
        Date end = item.getFinishTimestamp();
        if (start == null) {
            return null;
        }

        long timeElapsed;
        if (end != null) {
            timeElapsed = end.getTime() - start.getTime();
        } else if (stillRunning) {
            timeElapsed = System.currentTimeMillis() - start.getTime();
        } else {
            return null;
        }

        return MessageFormat.format("{0,number,0.00} records/s", count * 1000d / timeElapsed);
    }

    /**
     * The rules target the sectionHeader class and the cells inside sectionBody. th and td.head
     * become bold grey label cells that keep their text on one line.
     */
    public static String getSimpleCss() {
        StringBuilder css = new StringBuilder();
        css.append("body{ font-family: sans-serif; }");
        css.append(".sectionHeader { color: #06783c; font-size: 16px; font-weight: bold; margin: 10px; }");
        css.append("table { border-collapse: collapse; font-size: 80%; }");
        css.append(
                ".sectionBody th,.sectionBody td.head { background-color: #f2f2f2; color: #3b3b3b; font-weight: bold; white-space: nowrap; width: 20px; }");
        css.append(".sectionBody td { border: 1px solid #bbb;  line-height: 125%; padding: 4px 5px; }");
        return css.toString();
    }

}
