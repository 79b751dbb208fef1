// Stand-in for the host's FormCombo: a drop-down choice of the page's form.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.util.xml.IMarkupWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FormCombo extends PageElement {

    private final List<String[]> items = new ArrayList<>();
    private int selected = -1;

    public FormCombo(String name) {
        setAttribute("name", name);
    }

    public void addComboItem(String value, String label) {
        items.add(new String[] {value, label});
    }

    /** @param index index of the item selected, in the order added */
    public void setSelected(int index) {
        this.selected = index;
    }

    @Override
    public void render(IMarkupWriter writer, IRenderingContext context) throws IOException {
        start(writer, "select");
        for (int i = 0; i < items.size(); i++) {
            writer.startElement("option");
            writer.attribute("value", items.get(i)[0]);
            if (i == selected) {
                writer.attribute("selected", "selected");
            }
            writer.text(items.get(i)[1]);
            end(writer);
        }
        end(writer);
    }
}
