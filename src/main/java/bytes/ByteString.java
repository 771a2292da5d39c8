/*
 * Represents an immutable byte sequence with text, hex and digest views. It copies on the way in
 * (of) and on the way out (toByteArray), while package code wraps arrays directly and write hands
 * the array to a SegmentedBuffer as a shared segment. Equality and hashing go through size,
 * rangeEquals and Arrays.hashCode, so subclasses that keep their bytes elsewhere can take part by
 * overriding those.
 */
package bytes;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/** An immutable sequence of bytes. */
public class ByteString implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  /** The bytes, never modified. Null in subclasses that hold their bytes elsewhere. */
  final byte[] data;

  /** Cached hashCode, or 0 if not yet computed. */
  transient int hash;

  /** Wraps data without copying it, so callers must not modify it afterwards. */
  ByteString(byte[] data) {
    this.data = data;
  }

  /** Returns a byte string holding a copy of data. */
  public static ByteString of(byte... data) {
    // Cloning keeps later changes to the caller's array from reaching this immutable value.
    return new ByteString(data.clone());
  }

  public String utf8() {
    return new String(data, StandardCharsets.UTF_8);
  }

  public String base64() {
    return Base64.getEncoder().encodeToString(data);
  }

  /** Lowercase hex, two digits per byte. */
  public String hex() {
    char[] result = new char[data.length * 2];
    int c = 0;
    for (byte b : data) {
      // The mask drops sign extension. Byte 0xAF is -81, so b >> 4 is -6, and -6 & 0xf is 10,
      // giving 'a'. Then b & 0xf is 15, giving 'f', for "af".
      result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
      result[c++] = HEX_DIGITS[b & 0xf];
    }
    return new String(result);
  }

  public ByteString md5() {
    return digest("MD5");
  }

  public ByteString sha1() {
    return digest("SHA-1");
  }

  private ByteString digest(String algorithm) {
    try {
      return new ByteString(MessageDigest.getInstance(algorithm).digest(data));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5 and SHA-1, so this is not expected to be reached.
      throw new AssertionError(e);
    }
  }

  /** Returns this if it has no uppercase ASCII letters, else a copy with them lowered. */
  public ByteString toAsciiLowerCase() {
    return mapAsciiCase('A', 'Z', 'a' - 'A');
  }

  /** Returns this if it has no lowercase ASCII letters, else a copy with them raised. */
  public ByteString toAsciiUpperCase() {
    return mapAsciiCase('a', 'z', 'A' - 'a');
  }

  private ByteString mapAsciiCase(char first, char last, int delta) {
    byte[] result = null;
    for (int i = 0; i < data.length; i++) {
      byte c = data[i];
      // Bytes of 0x80 and above are negative, so they fall below first and non-ASCII bytes stay
      // unchanged.
      if (c < first || c > last) continue;
      // Copies on the first change only. For "aBc" lowered, index 1 triggers the clone and becomes
      // 'b'; with no letter in range, this is returned as is.
      if (result == null) result = data.clone();
      result[i] = (byte) (c + delta);
    }
    return result == null ? this : new ByteString(result);
  }

  /** Returns bytes beginIndex (inclusive) to endIndex (exclusive), or this for the whole range. */
  public ByteString substring(int beginIndex, int endIndex) {
    if (beginIndex < 0) throw new IllegalArgumentException("beginIndex < 0");
    if (endIndex > data.length) {
      throw new IllegalArgumentException("endIndex > length(" + data.length + ")");
    }
    if (endIndex < beginIndex) throw new IllegalArgumentException("endIndex < beginIndex");
    // Sharing this instance is fine because its bytes are never modified.
    if (beginIndex == 0 && endIndex == data.length) return this;
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  public byte getByte(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  /** Returns a copy of the bytes. */
  public byte[] toByteArray() {
    return data.clone();
  }

  /** Appends these bytes to buffer as one segment that shares this string's array. */
  void write(SegmentedBuffer buffer) {
    if (data.length == 0) return; // Buffers hold no empty segments.
    buffer.pushTail(new BufferSegment(data, 0, data.length));
    // pushTail leaves size alone, so the byte count is added here.
    buffer.size += data.length;
  }

  /** True if byteCount bytes of this at offset equal those of other at otherOffset. */
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Swapping sides lets other do the comparison through its own byte-array form, which a
    // subclass can override.
    return other.rangeEquals(otherOffset, data, offset, byteCount);
  }

  /** Like the ByteString form; ranges that do not fit either side return false. */
  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && BytesUtil.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ByteString)) return false;
    ByteString that = (ByteString) o;
    // Sizes are compared first, so the range call then checks the whole of both.
    return that.size() == data.length && that.rangeEquals(0, data, 0, data.length);
  }

  /** Same value as Arrays.hashCode(toByteArray()), so segmented and flat copies agree. */
  @Override public int hashCode() {
    int result = hash;
    if (result != 0) return result;
    // A hash whose real value is 0 is not cached and is computed again on each call.
    return hash = Arrays.hashCode(data);
  }

  @Override public String toString() {
    return data.length == 0 ? "[size=0]" : "[size=" + data.length + " hex=" + hex() + "]";
  }
}
