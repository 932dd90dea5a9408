package app.buffer;

import java.io.Closeable;
import java.io.Flushable;
import java.net.ProtocolException;

/**
 * Receives a stream of bytes.
 */
public interface BufferSink extends Closeable, Flushable {
  /**
   * Removes {@code byteCount} bytes from {@code source} and appends them to this.
   */
  void write(Buffer source, long byteCount);

  /**
   * Writes any buffered data to its destination.
   */
  void flush();

  /** Returns this sink's {@link Timeout}. */
  Timeout timeout();

  /**
   * Pushes all buffered bytes to their final destination and releases the resources held by this
   * sink.
   */
  @Override void close() throws ProtocolException;
}
