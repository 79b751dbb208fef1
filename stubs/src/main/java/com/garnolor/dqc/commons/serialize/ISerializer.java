// Stand-in for the host's ISerializer: writes one value of type T to a binary stream and reads it back.
package com.garnolor.dqc.commons.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary serializer of values of type T.
 */
public interface ISerializer<T> {

    void serialize(T object, OutputStream output) throws IOException;

    T deserialize(InputStream input) throws IOException;
}
