/*
 * Builds a byte buffer from a circular list of segments. write copies into writable tail segments
 * and appends new ones, ByteString.write links in shared segments, and snapshot exposes the first
 * bytes as a SegmentedByteString over the same arrays. size counts the bytes across all segments,
 * and callers of pushTail must keep it up to date.
 */
package bytes;

/** A growable run of bytes held in fixed-size segments that snapshots can read in place. */
public final class SegmentedBuffer {
  static final int SEGMENT_SIZE = 8192;

  private final int segmentSize;

  /** The first segment, or null when empty. Its prev is the last segment. */
  BufferSegment head;

  long size;

  public SegmentedBuffer() {
    this(SEGMENT_SIZE);
  }

  /** A buffer whose own segments hold at most segmentSize bytes each. */
  public SegmentedBuffer(int segmentSize) {
    if (segmentSize <= 0) throw new IllegalArgumentException("segmentSize <= 0: " + segmentSize);
    this.segmentSize = segmentSize;
  }

  public long size() {
    return size;
  }

  /** Appends source, filling the last segment if it is writable and adding segments as needed. */
  public SegmentedBuffer write(byte[] source) {
    int offset = 0;
    while (offset < source.length) {
      BufferSegment tail = head == null ? null : head.prev;
      // A new segment is needed when there is none, when the tail is shared, or when its array is
      // full.
      if (tail == null || tail.shared || tail.limit == tail.data.length) {
        tail = new BufferSegment(segmentSize);
        pushTail(tail);
      }
      // With 8192-byte segments and the tail at limit 8000, a 500-byte source copies 192 bytes
      // here and 308 into a new segment.
      int toCopy = Math.min(source.length - offset, tail.data.length - tail.limit);
      System.arraycopy(source, offset, tail.data, tail.limit, toCopy);
      tail.limit += toCopy;
      offset += toCopy;
      size += toCopy;
    }
    return this;
  }

  /** Returns the first byteCount bytes, reading this buffer's arrays without copying them. */
  public ByteString snapshot(int byteCount) {
    if (byteCount == 0) return new ByteString(new byte[0]);
    return new SegmentedByteString(this, byteCount);
  }

  /** Links segment in as the last one, without changing size. */
  void pushTail(BufferSegment segment) {
    if (head == null) {
      // A lone segment is its own next and prev.
      segment.prev = segment;
      segment.next = segment;
      head = segment;
    } else {
      head.prev.push(segment);
    }
  }
}
