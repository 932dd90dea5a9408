/*
 * Wraps a byte array and offers UTF-8, Base64 and lowercase hex text, ASCII case mapping, slicing
 * and range comparison. The constructor keeps the array it is given, while substring, case mapping
 * and toByteArray work on copies. equals checks the length and then the bytes through rangeEquals,
 * and hashCode caches Arrays.hashCode in hash.
 */
package app.buffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** An immutable sequence of bytes. */
public class ByteString {
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  final byte[] data;
  transient int hash;

  ByteString(byte[] data) {
    this.data = data;
  }

  public String utf8() {
    return new String(data, StandardCharsets.UTF_8);
  }

  public String base64() {
    return Base64.getEncoder().encodeToString(data);
  }

  public String hex() {
    char[] result = new char[data.length * 2];
    int c = 0;
    for (byte b : data) {
      // High nibble first. (b >> 4) sign-extends a negative byte and the mask keeps the low four
      // bits, so byte -1 (0xff) gives 15 and 15, which is "ff".
      result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
      result[c++] = HEX_DIGITS[b & 0xf];
    }
    return new String(result);
  }

  public ByteString toAsciiLowercase() {
    return mapAscii('A', 'Z', 'a' - 'A');
  }

  public ByteString toAsciiUppercase() {
    return mapAscii('a', 'z', 'A' - 'a');
  }

  private ByteString mapAscii(char from, char to, int shift) {
    byte[] result = data.clone();
    for (int i = 0; i < result.length; i++) {
      // Bytes are signed, so bytes of 128 and up are negative and never fall in the range; 'A'
      // (65) plus 32 gives 'a' (97).
      if (result[i] >= from && result[i] <= to) result[i] = (byte) (result[i] + shift);
    }
    return new ByteString(result);
  }

  public ByteString substring(int beginIndex, int endIndex) {
    if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) {
      throw new IllegalArgumentException("beginIndex=" + beginIndex + " endIndex=" + endIndex);
    }
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  public byte getByte(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  public byte[] toByteArray() {
    return data.clone();
  }

  /** Appends these bytes to buffer. */
  void write(Buffer buffer) {
    try {
      buffer.outputStream().write(data, 0, data.length);
    } catch (java.io.IOException e) {
      // The buffer's stream declares no IOException, so this catch only satisfies OutputStream's
      // signature.
      throw new AssertionError(e);
    }
  }

  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    return other.rangeEquals(otherOffset, this.data, offset, byteCount);
  }

  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    return o instanceof ByteString
        && ((ByteString) o).size() == data.length
        && ((ByteString) o).rangeEquals(0, data, 0, data.length);
  }

  @Override public int hashCode() {
    int result = hash;
    // A zero hash means not yet computed, so an array whose hash really is zero is hashed again on
    // each call.
    return result != 0 ? result : (hash = Arrays.hashCode(data));
  }

  @Override public String toString() {
    return "[size=" + data.length + " hex=" + hex() + "]";
  }
}
