/*
 * An immutable byte string that borrows segment arrays from a SegmentedBuffer instead of copying
 * the bytes. The directory maps each logical offset to a segment and to a position in its array.
 * getByte, rangeEquals and hashCode walk the segments in place through that map. Text, digest,
 * case and substring operations first copy everything into one flat ByteString. write hands the
 * same arrays back to a buffer, and serialization stores a flat copy.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  /**
   * Each entry is the whole backing array of a buffer segment, not just its readable part; the
   * second half of the directory says where the used bytes start.
   */
  final transient byte[][] segments;

  /**
   * First half: the end offset of each segment relative to the start of the byte string.
   * Second half: the start position of each segment within its data array.
   */
  final transient int[] directory;

  /**
   * Covers the first byteCount bytes of the buffer. For readable segments of 5 and 8 bytes at
   * positions p0 and p1, with byteCount 10, the directory becomes [5, 10, p0, p1].
   */
  SegmentedByteString(SegmentedBuffer buffer, int byteCount) {
    // No flat array is given to the parent; the overrides here read from segments and directory
    // instead.
    super(null);
    BytesUtil.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    // The loop stops once the running total reaches byteCount, so later buffer segments are not
    // taken; the check above guarantees the list holds enough bytes.
    for (BufferSegment s = buffer.head; offset < byteCount; s = s.next) {
      // An empty segment would repeat an end offset, and segmentIndex needs end offsets that
      // strictly increase.
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty
      }
      offset += (s.limit - s.pos);
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    segments = new byte[segmentCount][];
    directory = new int[segmentCount * 2];
    offset = 0;
    segmentCount = 0;
    for (BufferSegment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += s.limit - s.pos;
      // Do not allow the offset to extend beyond the end point.
      if (offset > byteCount) offset = byteCount;
      directory[segmentCount] = offset;
      directory[segments.length + segmentCount] = s.pos;
      // Records that the segment's array is now also referenced by this byte string.
      s.shared = true;
      segmentCount++;
    }
  }

  /**
   * Each of these delegating methods copies all bytes into a new flat ByteString on every call.
   */
  @Override public String utf8() {
    return toByteString().utf8();
  }

  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override public ByteString md5() {
    return toByteString().md5();
  }

  @Override public ByteString toAsciiLowerCase() {
    return toByteString().toAsciiLowerCase();
  }

  @Override public ByteString toAsciiUpperCase() {
    return toByteString().toAsciiUpperCase();
  }

  @Override public ByteString sha1() {
    return toByteString().sha1();
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public byte getByte(int pos) {
    // The last end offset is the total size, so this rejects pos outside 0 to size - 1.
    BytesUtil.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    // The logical offset within the segment plus where the segment's bytes start gives the array
    // index; with ends [5, 10], pos 7 lands in segment 1 at p1 + 2.
    return segments[segment][pos - segmentOffset + segmentPos];
  }

  private int segmentIndex(int pos) {
    // Searching for pos + 1 finds the first segment whose end offset is greater than pos. With
    // ends [5, 10], pos 4 matches 5 exactly at index 0, while pos 5 searches 6, misses, and the
    // insertion point decodes to segment 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int segmentOffset = 0;
    int segmentCount = segments.length;
    for (int s = 0; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      System.arraycopy(segments[s], segmentPos, result, segmentOffset, nextSegmentOffset - segmentOffset);
      segmentOffset = nextSegmentOffset;
    }
    return result;
  }

  @Override void write(SegmentedBuffer buffer) {
    int segmentOffset = 0;
    int segmentCount = segments.length;
    for (int s = 0; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      int segmentSize = nextSegmentOffset - segmentOffset;

      // The new buffer segment wraps the same array without copying, covering only this segment's
      // readable range.
      BufferSegment bufferSegment = new BufferSegment(
          segments[s], segmentPos, segmentPos + segmentSize);
      // An empty buffer gets a ring of one segment; otherwise the segment is pushed after the
      // tail, which is head.prev in the circular list.
      if (buffer.head == null) {
        bufferSegment.prev = bufferSegment;
        bufferSegment.next = bufferSegment;
        buffer.head = bufferSegment;
      } else {
        buffer.head.prev.push(bufferSegment);
      }

      segmentOffset = nextSegmentOffset;
    }
    buffer.size += segmentOffset;
  }

  @Override public boolean rangeEquals(
      int offset, ByteString other, int otherOffset, int byteCount ) {
    if (offset < 0 || offset > size() - byteCount) {
      return false;
    }

    int s = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      // The expression reduces to directory[s] - offset, the bytes left in this segment from
      // offset, capped by what remains to compare.
      int segmentSize = Math.min(byteCount, (directory[s] - segmentOffset) + segmentOffset - offset);

      int segmentPos = directory[segments.length + s];
      // Delegates to the other string's byte-array overload, so each segment slice is compared as
      // one block.
      if (!other.rangeEquals(otherOffset, segments[s], offset - segmentOffset + segmentPos,
          segmentSize)) {
        return false;
      }

      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
      s++;
    }

    return true;
  }

  @Override public boolean rangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount ) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int s = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int segmentSize = Math.min(byteCount, (directory[s] - segmentOffset) + segmentOffset - offset);

      int segmentPos = directory[segments.length + s];
      if (!BytesUtil.arrayRangeEquals(segments[s], offset - segmentOffset + segmentPos, other, otherOffset,
          segmentSize)) {
        return false;
      }

      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
      s++;
    }

    return true;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      if (that.size() == size()) {
        if (rangeEquals(0, that, 0, size())) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  @Override public int hashCode() {
    // Zero marks the hash as not yet computed, so a hash that is really 0 is computed again on
    // each call.
    int result = hash;
    if (result != 0) return result;

    result = 1;
    int segmentOffset = 0;
    int segmentCount = segments.length;
    for (int s = 0; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      int segmentSize = nextSegmentOffset - segmentOffset;
      for (int i = segmentPos, limit = segmentPos + segmentSize; i < limit; i++) {
        // A 31-based polynomial over all bytes in logical order, starting from 1.
        result = 31 * result + segment[i];
      }
      segmentOffset = nextSegmentOffset;
    }
    hash = result;
    return result;
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  private Object writeReplace() {
    // Serialized as a standard non-segmented byte string.
    return toByteString();
  }
}
