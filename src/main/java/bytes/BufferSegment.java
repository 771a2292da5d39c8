/*
 * Holds one run of a SegmentedBuffer's bytes: an array with read and write marks, linked into a
 * circular list that push extends in place. The buffer only appends into a segment that is neither
 * shared nor full.
 */
package bytes;

/** A run of bytes data[pos..limit) in a buffer's circular, doubly linked list of segments. */
final class BufferSegment {
  final byte[] data;

  /** The next byte to read. */
  int pos;

  /** The first byte free for writing. */
  int limit;

  /** True when another segment or byte string also references data, so it must not be written. */
  boolean shared;

  BufferSegment next;
  BufferSegment prev;

  /** An empty segment that owns a new array of size bytes. */
  BufferSegment(int size) {
    this.data = new byte[size];
  }

  /** A segment over bytes of an array someone else also holds, so it starts shared. */
  BufferSegment(byte[] data, int pos, int limit) {
    this.data = data;
    this.pos = pos;
    this.limit = limit;
    this.shared = true;
  }

  /** Inserts segment after this one in the list and returns it. */
  BufferSegment push(BufferSegment segment) {
    segment.prev = this;
    segment.next = next;
    // The old next must learn its new prev before next is reassigned, or the link to it would be
    // lost.
    next.prev = segment;
    next = segment;
    return segment;
  }
}
