// Stand-in for the host's SimpleObjectSource: an input source of expressions with a given format and name.
package com.garnolor.dqc.expressions.model.data;

/**
 * Input source of the given record format, addressed by the given name (null: bare column names).
 */
public class SimpleObjectSource implements IObjectSource {

    private final IObjectFormat format;
    private final String name;

    public SimpleObjectSource(IObjectFormat format, String name) {
        this.format = format;
        this.name = name;
    }

    @Override
    public String getSourceIdentificationName() {
        return name;
    }

    @Override
    public IObjectFormat getRecordFormat() {
        return format;
    }

    @Override
    public boolean isInput() {
        return true;
    }
}
