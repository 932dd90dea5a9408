package app.buffer;

/**
 * How long a {@link BufferSink} or {@link BufferSource} may wait; the in-memory buffer never
 * waits, so it holds no deadline.
 */
public class Timeout {
}
