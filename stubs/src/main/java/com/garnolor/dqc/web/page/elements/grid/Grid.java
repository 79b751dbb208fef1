// Stand-in for the host's Grid: a table styled as a data grid.
package com.garnolor.dqc.web.page.elements.grid;

import com.garnolor.dqc.web.page.elements.Table;

public class Grid extends Table {

    public Grid() {
        addCssClass("grid");
    }
}
