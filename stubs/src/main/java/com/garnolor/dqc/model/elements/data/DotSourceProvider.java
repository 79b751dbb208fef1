// Stand-in for the host's DotSourceProvider: the expression sources of a step.
package com.garnolor.dqc.model.elements.data;

public class DotSourceProvider implements IDotSourceProvider {

    private final IRecordFormat[] formats;
    private final String[] names;

    public DotSourceProvider(IRecordFormat[] formats, String[] names) {
        this.formats = formats;
        this.names = names;
    }

    /** One source, the given format, whose columns are written bare. */
    public static IDotSourceProvider getDSPForFormat(IRecordFormat format) {
        return new DotSourceProvider(new IRecordFormat[] {format}, new String[] {null});
    }

    @Override
    public IRecordFormat[] getFormats() {
        return formats;
    }

    @Override
    public String[] getNames() {
        return names;
    }
}
