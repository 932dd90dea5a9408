package app.buffer;

/**
 * A piece of a buffer: bytes pos to limit of data, linked in a circular list. A shared segment's
 * array is also referenced elsewhere, so its bytes must not change.
 */
final class Segment {
  static final int SIZE = 8192;

  final byte[] data;
  int pos;
  int limit;
  boolean shared;
  boolean owner;
  Segment next;
  Segment prev;

  Segment() {
    this(new byte[SIZE], 0, 0, false, true);
  }

  Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
    this.data = data;
    this.pos = pos;
    this.limit = limit;
    this.shared = shared;
    this.owner = owner;
  }

  /** Inserts segment after this one and returns it. */
  Segment push(Segment segment) {
    segment.prev = this;
    segment.next = next;
    next.prev = segment;
    next = segment;
    return segment;
  }
}
