// Stand-in for the host's SimpleObjectSourceProvider: the sources of an expression, in the order of the records it is evaluated on.
package com.garnolor.dqc.expressions.model.data;

/**
 * Fixed list of sources; the i-th record given to an expression belongs to the i-th source.
 */
public class SimpleObjectSourceProvider implements IObjectSourceProvider {

    private final IObjectSource[] sources;

    public SimpleObjectSourceProvider(IObjectSource[] sources) {
        this.sources = sources.clone();
    }

    @Override
    public IObjectSource[] getSources() {
        return sources.clone();
    }
}
