package com.garnolor.nme.io;

import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.NmeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains set of disposable object that must be disposed at the end of entire run.
 */
public class DisposableHolder {

    /**
     * A set, so enlisting the same handler twice keeps a single entry and it is disposed once.
     */
    private Set<IDisposableHandler> disposables = new HashSet<IDisposableHandler>();
    private ITemporaryFileProvider fileProvider;

    public DisposableHolder() {
        fileProvider = DefaultTemporaryFileProvider.getInstance();
    }

    /**
     * Enlists disposable.
     *
     * @param disposable disposable to enlist
     */
    public synchronized void enlist(IDisposableHandler disposable) {
        disposables.add(disposable);
    }

    /**
     * Removes the disposable from list of disposables.
     *
     * @param disposable disposable handler to be unregistered
     */
    public synchronized void unregister(IDisposableHandler disposable) {
        disposables.remove(disposable);
    }

    /**
     * Closure that goes through all the disposables and disposes them
     * @throws NmeException
     */
    public void disposeUndisposed() throws NmeException {
        // Works on a snapshot taken under the lock, because each dispose() normally calls
        // unregister() and would otherwise change the set while it is being iterated.
        List<IDisposableHandler> copy = new ArrayList<IDisposableHandler>();
        synchronized (this) {
            copy.addAll(disposables);
        }
        // Every handler is disposed even when an earlier one fails; only the first failure is
        // rethrown, later ones are dropped.
        Throwable error = null;
        for (IDisposableHandler h: copy) {
            try {
                System.err.println(h.toString() + " was not properly disposed!");
                h.dispose();
            } catch (Throwable t) {
                if (error==null) {
                    error = t; // only first error to be thrown
                }
            }
        }
        // Cleared after the loop so that handlers whose dispose() threw, and never unregistered
        // themselves, are not disposed a second time.
        synchronized (this) {
            disposables.clear();
        }
        // A checked NmeException is rethrown as is; any other Throwable is rethrown unchecked so
        // the method signature need not declare it.
        if (error!=null) {
            if (error instanceof NmeException) {
                throw (NmeException)error;
            } else {
                ExceptionUtil.throwUncheckedThrowable(error);
            }
        }
    }

    /**
     * Gets provider of temporary files.
     *
     * @return provider of temporary files
     */
    public ITemporaryFileProvider getTempFileProvider() {
        return fileProvider;
    }

    /**
     * Disposes object without throwing exceptions.
     * @param disposable disposable to dispose
     */
    public static void safeDispose(IDisposableHandler disposable) {
        // A null argument is ignored, so callers can pass fields that were never initialised.
        if (disposable!=null) {
            try {
                disposable.dispose();
            } catch (Throwable e) {
                SemanticLoggerFactory.getLogger(DisposableHolder.class)
                        .messageId("Error while disposing")
                        .param("disposable", disposable.toString())
                        .throwable(e)
                        .warn();
            }
        }
    }

    /**
     * Safely disposes multiple objects.
     * @param disposables disposables
     */
    public static void safeDispose(IDisposableHandler... disposables) {
        for (IDisposableHandler disposable: disposables) {
            safeDispose(disposable);
        }
    }

    /**
     * Safely disposes iterable collection of objects.
     * @param disposables disposables
     */
    public static void safeDispose(Iterable<? extends IDisposableHandler> disposables) {
        for (IDisposableHandler disposable: disposables) {
            safeDispose(disposable);
        }
    }
}
