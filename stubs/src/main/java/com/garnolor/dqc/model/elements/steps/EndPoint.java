// Stand-in for the host's EndPoint: a named input or output of a plan step with the record format of the
// records passing it; listeners hear when the format changes.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.IRecordFormat;

import java.util.ArrayList;
import java.util.List;

public class EndPoint {

    private final IProcessStepConfig owner;
    private final String name;
    private final boolean input;
    private final List<IFormatListener> listeners = new ArrayList<>();
    private IRecordFormat recordFormat;

    /**
     * @param owner the step
     * @param name  the endpoint name ("in", "out")
     * @param input whether records come in here
     * @param optional whether the endpoint may stay unconnected
     * @param maxConnections how many joins it takes
     */
    public EndPoint(IProcessStepConfig owner, String name, boolean input, boolean optional, int maxConnections) {
        this.owner = owner;
        this.name = name;
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public boolean isInput() {
        return input;
    }

    public IProcessStepConfig getOwner() {
        return owner;
    }

    public IRecordFormat getRecordFormat() {
        return recordFormat;
    }

    public void setRecordFormat(IRecordFormat format) {
        IRecordFormat old = recordFormat;
        recordFormat = format;
        for (IFormatListener l : new ArrayList<>(listeners)) {
            l.formatChanged(old, format);
        }
    }

    public void addRecordFormatListener(IFormatListener listener) {
        listeners.add(listener);
    }

    /** Hears format changes of an endpoint. */
    public interface IFormatListener {
        void formatChanged(IRecordFormat oldFormat, IRecordFormat newFormat);
    }
}
