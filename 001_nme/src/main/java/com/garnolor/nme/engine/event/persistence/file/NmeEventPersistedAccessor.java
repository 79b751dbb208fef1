/*
 * Writes events of one type to a single file and reads them back as a counted iterator. A writing
 * accessor creates the file, failing if it already exists, and appends serialized events through a
 * buffered stream while counting them. A read-only accessor is built with a known count and no
 * writer. getEvents opens a fresh reader over the file that yields exactly count items, and close
 * shuts the writer and disposes the last reader handed out.
 */
package com.garnolor.nme.engine.event.persistence.file;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.events.INmeEventReader;
import com.garnolor.nme.core.util.NmeCloseUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class for storing and retrieving data and also tracking count of stored data
 * @param <T> data type, e.g.: task event
 */
public class NmeEventPersistedAccessor<T> implements NmeCloseUtil.INmeCloseable {

  private final File dataFile;

  private final ISerializer<T> serializer;

  private final NmeEventWriter<T> writer;
  private NmeEventReaderFile<T> reader;
  /**
   * Number of events written through this accessor, or the count given to the read-only
   * constructor; readers rely on it instead of detecting end of file.
   */
  private long count;

  public NmeEventPersistedAccessor(File dataFile, ISerializer<T> serializer) throws NmeException {
    this.dataFile = dataFile;
    this.serializer = serializer;
    this.writer = new NmeEventWriter<>(dataFile, serializer);
    count = 0;
  }

  /**
   * Read-only form: with no writer, addEvent throws IllegalStateException, and the data file is
   * expected to exist already.
   */
  public NmeEventPersistedAccessor(File dataFile, ISerializer<T> serializer, long count) {
    this.dataFile = dataFile;
    this.serializer = serializer;
    this.writer = null;
    this.count = count;
  }

  public void addEvent(T event) throws NmeException {
    if (this.writer == null) {
      throw new IllegalStateException("Cannot addEvent, was created just for reading.");
    }
    writer.write(event);
    // The count grows only after a successful write, so a serialization failure leaves it
    // unchanged.
    count++;
  }
  public long getCount() {
    return count;
  }


  @Override
  public void close() throws NmeException {
    if (writer != null) {
      writer.close();
    }
    if (reader != null) {
      reader.dispose();
    }
  }

  /**
   * Each call opens a new reader and replaces the stored one; close disposes only the latest, not
   * earlier readers.
   */
  NmeEventReaderFile<T> getEvents() throws NmeException {
    reader = new NmeEventReaderFile<>(dataFile, serializer, count);
    return reader;
  }

  private static class NmeEventWriter<T> {
    private final ISerializer<T> serializer;
    private OutputStream os;

    public NmeEventWriter(File dataFile,
                           ISerializer<T> serializer) throws NmeException {
      this.serializer = serializer;
      try {
        // createNewFile returns false when the file exists, so a writer never appends to or
        // overwrites an existing data file.
        if (!dataFile.createNewFile()) {
          throw new NmeException("File for EH events already exists: " + dataFile.getAbsolutePath());
        }
        os = new BufferedOutputStream(new FileOutputStream(dataFile));
      } catch (IOException e) {
        throw new NmeException(e);
      }
    }

    public void write(T data) throws NmeException {
      if (os == null) {
        throw new IllegalStateException("Cannot write additional data after close.");
      }
      try {
        serializer.serialize(data, os);
      } catch (IOException e) {
        throw new NmeException(e);
      }
    }

    public void close() throws NmeException {
      if (os != null) {
        try {
          os.close();
          // Clearing the stream makes a second close a no-op and makes later write calls throw
          // IllegalStateException.
          os = null;
        } catch (IOException e) {
          throw new NmeException(e);
        }
      }
    }
  }

  public static class NmeEventReaderFile<T> implements INmeEventReader<T> {
    private final File dataFile;
    private final ISerializer<T> serializer;
    private final long count;
    private InputStream is;
    /**
     * Number of items returned since the stream was opened or last reset.
     */
    private long pos = 0;

    public NmeEventReaderFile(File dataFile,
                              ISerializer<T> serializer, long count) throws NmeException {
      this.dataFile = dataFile;
      this.serializer = serializer;
      this.count = count;

      if (!dataFile.exists()) {
        throw new NmeExecutionException("File {0} does not exist", dataFile.getAbsolutePath());
      }

      try {
        is = new BufferedInputStream(new FileInputStream(dataFile));
      } catch (IOException e) {
        throw new NmeException(e);
      }
    }


    @Override
    public long getCount() {
      return count;
    }

    @Override
    public void reset() throws NmeException {
      try {
        if (is != null) {
          is.close();
        }
        // Reopening from the start and zeroing pos lets the same file be iterated again from its
        // first event.
        pos = 0;
        is = new BufferedInputStream(new FileInputStream(dataFile));
      } catch (IOException e) {
        throw new NmeException(e);
      }
    }

    @Override
    public void dispose() {
      if (is != null) {
        FsUtil.safeClose(is);
        is = null;
      }
    }

    @Override
    public boolean hasNext() {
      // The end is decided by count alone, not by the stream; for example, count 3 gives true at
      // pos 0, 1 and 2 and false at 3.
      return pos < count;
    }

    @Override
    public T next() {
      if (pos >= count) {
        throw new NoSuchElementException("Reading from an exhausted iterator");
      }

      // pos advances before deserializing, so a failed read still uses up one of the count slots.
      pos++;
      try {
        return serializer.deserialize(is);
      } catch (IOException e) {
        // IOException is wrapped in an unchecked exception because Iterator.next cannot throw
        // checked exceptions.
        throw new WrappingRuntimeException(e);
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Unimplemented method");
    }

    @Override
    public Iterator<T> iterator() {
      // Returns itself, so a for-each loop continues from the current position rather than from
      // the start; reset rewinds.
      return this;
    }

  }
}
