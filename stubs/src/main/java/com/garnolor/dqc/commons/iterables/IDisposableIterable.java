// Stand-in for the host's IDisposableIterable: an Iterable that holds resources freed by dispose().
package com.garnolor.dqc.commons.iterables;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;

/**
 * An iterable holding resources (a cursor, a file) that are released by dispose().
 */
public interface IDisposableIterable<T> extends Iterable<T>, IDisposableHandler {
}
