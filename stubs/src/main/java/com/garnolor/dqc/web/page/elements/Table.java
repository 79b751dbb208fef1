// Stand-in for the host's Table: an HTML table of header rows and rows of cells, each cell holding
// text or other elements.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Table extends PageElement {

    private final List<TableRow> rows = new ArrayList<>();

    public TableHeader addTableHeader() {
        TableHeader h = new TableHeader();
        rows.add(h);
        return h;
    }

    public TableRow addTableRow() {
        TableRow r = new TableRow();
        rows.add(r);
        return r;
    }

    public List<TableRow> getRows() {
        return rows;
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "table");
        for (TableRow r : rows) {
            r.render(writer, context);
        }
        end(writer);
    }

    /** A row of cells. */
    public static class TableRow extends PageElement {
        private final List<TableCell> cells = new ArrayList<>();

        public TableCell addCell() {
            TableCell c = new TableCell(isHeader());
            cells.add(c);
            return c;
        }

        public TableCell addCell(String text) {
            TableCell c = addCell();
            if (text != null) {
                c.getContainer().addText(text);
            }
            return c;
        }

        public TableCell addCell(long value) {
            return addCell(Long.toString(value));
        }

        /** A header cell (th) in an ordinary row. */
        public TableCell addHeaderCell(String text) {
            TableCell c = new TableCell(true);
            c.getContainer().addText(text);
            cells.add(c);
            return c;
        }

        public List<TableCell> getCells() {
            return cells;
        }

        protected boolean isHeader() {
            return false;
        }

        @Override
        public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
            start(writer, "tr");
            for (TableCell c : cells) {
                c.render(writer, context);
            }
            end(writer);
        }
    }

    /** A row of header cells. */
    public static class TableHeader extends TableRow {
        @Override
        protected boolean isHeader() {
            return true;
        }
    }

    /** A cell. */
    public static class TableCell extends PageElement {
        private final boolean header;
        private final Container container = new Container();

        TableCell(boolean header) {
            this.header = header;
        }

        public Container getContainer() {
            return container;
        }

        @Override
        public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
            start(writer, header ? "th" : "td");
            container.render(writer, context);
            end(writer);
        }
    }
}
