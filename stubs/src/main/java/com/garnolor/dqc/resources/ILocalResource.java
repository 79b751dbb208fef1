// Stand-in for the host's ILocalResource: a resource that is a local file; also the plain implementation.
package com.garnolor.dqc.resources;

import java.io.File;
import java.io.IOException;

public interface ILocalResource extends IResource {

    /** The local file; fails when the resource cannot be had as a local file. */
    File getFile() throws IOException;

    /** The resource of a local file. */
    static ILocalResource of(final File file) {
        return new ILocalResource() {
            @Override
            public File getFile() {
                return file;
            }

            @Override
            public boolean exists() {
                return file.exists();
            }

            @Override
            public boolean isFile() {
                return file.isFile();
            }

            @Override
            public <T> T adaptTo(Class<T> type) {
                return type.isInstance(this) ? type.cast(this) : null;
            }
        };
    }
}
