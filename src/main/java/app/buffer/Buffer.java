package app.buffer;

import java.io.OutputStream;

/**
 * Bytes held in a circular list of segments. Reading a large content hands the segments out as a
 * {@link SegmentedByteString} instead of copying them.
 */
public final class Buffer {
  /** Contents at least this long are read out as a SegmentedByteString. */
  static final int SEGMENTING_THRESHOLD = 4096;

  Segment head;
  long size;

  public OutputStream outputStream() {
    return new OutputStream() {
      @Override public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
      }

      @Override public void write(byte[] data, int offset, int byteCount) {
        Util.checkOffsetAndCount(data.length, offset, byteCount);
        while (byteCount > 0) {
          Segment tail = writableSegment();
          int toCopy = Math.min(byteCount, Segment.SIZE - tail.limit);
          System.arraycopy(data, offset, tail.data, tail.limit, toCopy);
          tail.limit += toCopy;
          offset += toCopy;
          byteCount -= toCopy;
          size += toCopy;
        }
      }
    };
  }

  /** The tail segment if it has room, else a new one appended after it. */
  private Segment writableSegment() {
    if (head == null) {
      head = new Segment();
      return head.next = head.prev = head;
    }
    Segment tail = head.prev;
    if (tail.limit == Segment.SIZE) {
      tail = tail.push(new Segment());
    }
    return tail;
  }

  /** Removes all bytes from this buffer and returns them. */
  public ByteString readByteString() {
    int byteCount = (int) size;
    ByteString result;
    if (byteCount >= SEGMENTING_THRESHOLD) {
      result = new SegmentedByteString(this, byteCount);
    } else {
      byte[] data = new byte[byteCount];
      for (int offset = 0; offset < byteCount; head = head.next) {
        int n = head.limit - head.pos;
        System.arraycopy(head.data, head.pos, data, offset, n);
        offset += n;
      }
      result = new ByteString(data);
    }
    head = null;
    size = 0;
    return result;
  }
}
