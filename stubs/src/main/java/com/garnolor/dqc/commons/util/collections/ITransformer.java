// Stand-in for the host's ITransformer: turns one object into another.
package com.garnolor.dqc.commons.util.collections;

public interface ITransformer<S, T> {

    T transform(S source);
}
