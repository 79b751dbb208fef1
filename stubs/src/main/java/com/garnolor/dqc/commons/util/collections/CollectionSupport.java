// Stand-in for the host's CollectionSupport: collection helpers.
package com.garnolor.dqc.commons.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionSupport {

    private CollectionSupport() {
    }

    /** A new list of the transformed values, in order. */
    public static <F, T> List<T> map(Collection<? extends F> from, ITransformer<F, T> transformer) {
        List<T> ret = new ArrayList<>(from.size());
        for (F f : from) {
            ret.add(transformer.transform(f));
        }
        return ret;
    }
}
