/*
 * Gives a read-only byte string over the first byteCount bytes of a Buffer by holding the buffer
 * segments' data arrays instead of copying them. The directory array indexes every read: its first
 * half holds each segment's running end offset in the string, and its second half holds each
 * segment's start position in its own array. getByte, rangeEquals, hashCode, toByteArray and write
 * walk the segments through that directory, while the text, hex, case and substring methods first
 * copy everything into a plain ByteString.
 */
package app.buffer;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;
  /**
   * Its length is twice segments.length. For example, a 7-byte string over segments holding 4 and
   * 6 bytes, which start at positions 2 and 0, gives [4, 7, 2, 0].
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null); // Bytes are copied out of the segments by toByteArray().
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    // The first pass only counts how many segments it takes to cover byteCount, stopping at the
    // first segment whose end reaches it.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    segments = new byte[segmentCount][];
    directory = new int[segmentCount * 2];
    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += s.limit - s.pos;
      // Capping at byteCount trims the last segment when the string ends partway through it.
      directory[segmentCount] = Math.min(offset, byteCount);
      directory[segments.length + segmentCount] = s.pos;
      s.shared = true;
      segmentCount++;
    }
  }

  /** Returns the index of the segment that contains the byte at {@code pos}.  */
  private int segmentIndex(int pos) {
    // Searching for pos + 1 among the end offsets finds the first segment that ends after pos.
    // With ends [4, 7], pos 3 finds 4 exactly at index 0. Pos 4 searches for 5, misses, and its
    // insertion point 1 is recovered through ~i.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    return o instanceof ByteString
        && ((ByteString) o).size() == size()
        && rangeEquals(0, (ByteString) o, 0, size());
  }

  @Override public byte getByte(int pos) {
    // The last end offset is the total size, so this rejects any pos outside 0 to size - 1.
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    // With directory [4, 7, 2, 0], pos 5 falls in segment 1, which starts at string offset 4 and
    // array position 0, so this reads index 1 of that array.
    return segments[segment][(pos - segmentOffset) + segmentPos];
  }

  @Override public int hashCode() {
    // A cached hash of 0 counts as not yet computed, so such a value is recalculated on every
    // call.
    int result = hash;
    if (result != 0) return result;

    // Equivalent to Arrays.hashCode(toByteArray()).
    result = 1;
    for (int s = 0, segmentCount = segments.length, pos = 0; s < segmentCount; s++) {
      final byte[] segment = segments[s];
      final int segmentPos = directory[segmentCount + s];
      final int nextSegmentOffset = directory[s];
      for (int i = segmentPos, limit = (nextSegmentOffset - pos) + segmentPos; i < limit; i++) {
        result = 31 * result + segment[i];
      }
      pos = nextSegmentOffset;
    }
    hash = result;
    return result;
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override public boolean rangeEquals(int offset, ByteString other, int otherOffset,
      int byteCount) {
    if (offset < 0 || offset > size() - byteCount) return false;

    // Go through the segments searching for it.
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int segmentSize = directory[s] - segmentOffset;
      int segmentPos = (offset - segmentOffset) + directory[segments.length + s];
      // (segmentSize + segmentOffset) is this segment's end offset, so the chunk is the lesser of
      // what is left to compare and what the segment still holds after offset.
      int sizeInSegment = Math.min(byteCount, (segmentSize + segmentOffset) - offset);
      if (!other.rangeEquals(otherOffset,
          segments[s], segmentPos, sizeInSegment)) {
        return false;
      }
      offset += sizeInSegment;
      otherOffset += sizeInSegment;
      byteCount -= sizeInSegment;
    }

    return true;
  }

  @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    // Go through the segments searching for it.
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int segmentSize = directory[s] - segmentOffset;
      int segmentPos = (offset - segmentOffset) + directory[segments.length + s];
      int sizeInSegment = Math.min(byteCount, (segmentSize + segmentOffset) - offset);
      if (!Util.arrayRangeEquals(segments[s], segmentPos, other, otherOffset, sizeInSegment)) {
        return false;
      }
      offset += sizeInSegment;
      otherOffset += sizeInSegment;
      byteCount -= sizeInSegment;
    }

    return true;
  }

  @Override public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public ByteString toAsciiUppercase() {
    return toByteString().toAsciiUppercase();
  }

  /**
   * Copies each segment's slice in order; pos tracks where the next slice lands in the result.
   */
  @Override public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    for (int s = 0, segmentCount = segments.length, pos = 0; s < segmentCount; s++) {
      final int segmentPos = directory[segmentCount + s];
      final int nextSegmentOffset = directory[s];
      System.arraycopy(segments[s], segmentPos, result, pos, nextSegmentOffset - pos);
      pos = nextSegmentOffset;
    }
    return result;
  }

  @Override public String utf8() {
    return toByteString().utf8();
  }

  /**
   * Appends this string to buffer without copying bytes: each slice becomes a new Segment over the
   * same data array, pushed after the tail, which is head.prev in the circular list, and
   * buffer.size grows by the full size.
   */
  @Override void write(Buffer buffer) {
    int pos = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      Segment segment = new Segment(
          segments[s], segmentPos, segmentPos + (nextSegmentOffset - pos), true, false);
      if (buffer.head == null) {
        buffer.head = segment.next = segment.prev = segment;
      } else {
        buffer.head.prev.push(segment);
      }
      pos = nextSegmentOffset;
    }
    buffer.size += pos;
  }

  @Override public String toString() {
    return toByteString().toString();
  }
}
