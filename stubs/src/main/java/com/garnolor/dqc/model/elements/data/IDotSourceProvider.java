// Stand-in for the host's IDotSourceProvider: the record formats an expression of a step reads, each with a
// name (null for the one whose columns are written bare), in the order of the records it is evaluated on.
package com.garnolor.dqc.model.elements.data;

public interface IDotSourceProvider {

    IRecordFormat[] getFormats();

    String[] getNames();
}
