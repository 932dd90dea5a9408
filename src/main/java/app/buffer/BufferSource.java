package app.buffer;

import java.io.Closeable;
import java.io.IOException;

/**
 * Supplies a stream of bytes.
 */
public interface BufferSource extends Closeable {
  /**
   * Removes up to {@code byteCount} bytes from this source and appends them to {@code sink}.
   * Returns the number of bytes read.
   */
  long read(Buffer sink, long byteCount);

  /** Returns this source's {@link Timeout}. */
  Timeout timeout();

  /**
   * Closes this source and releases the resources held by this source.
   */
  @Override void close() throws IOException;
}
