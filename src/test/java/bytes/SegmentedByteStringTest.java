/*
 * Checks that a ByteString snapshot of a segmented buffer acts exactly like a flat ByteString of
 * the same bytes. Each test builds TEXT in 4-byte segments, so reads, comparisons and hashes must
 * cross segment edges. The write tests check that copying a snapshot shares the segment arrays
 * with the source, and that later writes to either buffer leave the snapshot unchanged.
 */
package bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public final class SegmentedByteStringTest {
  private static final String TEXT = "Hello, segmented World!";

  /** A buffer of 4-byte segments holding TEXT, so its 23 bytes span 6 segments. */
  private static SegmentedBuffer buffer() {
    // Segments hold bytes 0-3, 4-7, 8-11, 12-15, 16-19 and 20-22, the last one three bytes long.
    return new SegmentedBuffer(4).write(bytes(TEXT));
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  @Test public void snapshotReadsLikeFlatCopy() {
    SegmentedBuffer buffer = buffer();
    ByteString snapshot = buffer.snapshot(23);
    ByteString flat = ByteString.of(bytes(TEXT));

    assertTrue(snapshot instanceof SegmentedByteString);
    assertEquals(23, snapshot.size());
    assertEquals(flat.hex(), snapshot.hex());
    assertEquals(TEXT, snapshot.utf8());
    // Equality is checked both ways, and hashCode must agree, so segmented and flat strings mix
    // safely as map keys.
    assertEquals(flat, snapshot);
    assertEquals(snapshot, flat);
    assertEquals(flat.hashCode(), snapshot.hashCode());
    assertArrayEquals(bytes(TEXT), snapshot.toByteArray());
  }

  @Test public void getByteAcrossSegmentBoundaries() {
    ByteString snapshot = buffer().snapshot(23);
    byte[] expected = bytes(TEXT);
    for (int i = 0; i < expected.length; i++) {
      assertEquals("at " + i, expected[i], snapshot.getByte(i));
    }
    try {
      // Index 23 equals the size, the first index past the end.
      snapshot.getByte(23);
      fail();
    } catch (ArrayIndexOutOfBoundsException expectedException) {
    }
  }

  @Test public void rangeEqualsFromOffsetInLaterSegment() {
    ByteString snapshot = buffer().snapshot(23);
    // Offset 9 is inside the third segment; the 10-byte range runs through the sixth.
    ByteString other = ByteString.of(bytes("xxegmented World"));
    // From offset 9, TEXT reads "gmented Wo", which is also other from index 3.
    assertTrue(snapshot.rangeEquals(9, other, 3, 10));
    assertTrue(snapshot.rangeEquals(9, other.toByteArray(), 3, 10));
    assertTrue(snapshot.rangeEquals(13, ByteString.of(bytes("ted World!")), 0, 10));
    // The x stands at other index 9, which lines up with TEXT index 15, in the fifth segment.
    assertFalse(snapshot.rangeEquals(9, ByteString.of(bytes("xxegmentex World")), 3, 10));
    // Sixteen bytes from offset 9 would need bytes up to 24, past both TEXT and other.
    assertFalse(snapshot.rangeEquals(9, other.toByteArray(), 3, 16));
    assertFalse(snapshot.rangeEquals(20, ByteString.of(bytes("ld! and on")), 0, 10)); // Past the end.
    assertFalse(snapshot.equals(ByteString.of(bytes("Hello, segmented World?"))));
  }

  @Test public void writeSharesArraysAndReadsBackEqual() {
    SegmentedBuffer source = buffer();
    ByteString snapshot = source.snapshot(23);
    SegmentedBuffer copy = new SegmentedBuffer(4);
    snapshot.write(copy);
    assertEquals(23, copy.size());
    BufferSegment a = source.head;
    BufferSegment b = copy.head;
    do {
      // Writing the snapshot marks the source segments shared as well, so neither buffer writes
      // into an array the other still reads.
      assertTrue(a.shared);
      assertSame(a.data, b.data);
      assertTrue(b.shared);
      a = a.next;
      b = b.next;
    } while (a != source.head);
    // After as many steps as the source ring has segments, the copy's walk is back at its head, so
    // both rings have the same length.
    assertSame(copy.head, b);

    // Further writes go to new segments instead of into the shared arrays.
    copy.write(bytes("??"));
    source.write(bytes("!!"));
    assertEquals(snapshot, copy.snapshot(23));
    // Twenty-five bytes: the 23 copied plus the two question marks, which went to a new segment.
    assertEquals(TEXT + "??", copy.snapshot(25).utf8());
    assertEquals(TEXT, snapshot.utf8());
  }

  @Test public void snapshotTakesOnlyFirstBytes() {
    SegmentedBuffer buffer = buffer();
    ByteString snapshot = buffer.snapshot(10); // Ends inside the third segment.
    assertEquals("Hello, seg", snapshot.utf8());
    assertEquals(ByteString.of(bytes("Hello, seg")), snapshot);
    assertEquals(23, buffer.size());
    // Ten bytes end at index 9, inside the third segment (8-11), so only segments up to that one
    // are marked shared.
    assertTrue(buffer.head.next.next.shared);
    assertFalse(buffer.head.next.next.next.shared);

    SegmentedBuffer copy = new SegmentedBuffer();
    snapshot.write(copy);
    assertEquals(10, copy.size());
    // The copy's last segment holds bytes 8 and 9 only, even though the source segment holds four.
    assertEquals(2, copy.head.prev.limit - copy.head.prev.pos);
  }

  @Test public void snapshotPastSizeThrows() {
    SegmentedBuffer buffer = buffer();
    try {
      buffer.snapshot(24);
      fail();
    } catch (ArrayIndexOutOfBoundsException expected) {
    }
    try {
      buffer.snapshot(-1);
      fail();
    } catch (ArrayIndexOutOfBoundsException expected) {
    }
    // A zero-byte snapshot is allowed and empty.
    assertEquals(0, buffer.snapshot(0).size());
  }

  @Test public void derivedValuesMatchFlatString() {
    ByteString snapshot = buffer().snapshot(23);
    ByteString flat = ByteString.of(bytes(TEXT));
    assertEquals(flat.substring(3, 17), snapshot.substring(3, 17));
    assertEquals(flat.md5(), snapshot.md5());
    assertEquals(flat.sha1(), snapshot.sha1());
    assertEquals(flat.base64(), snapshot.base64());
    ByteString abc = ByteString.of(bytes("abc"));
    // Fixed expected values for "abc" check the digests and base64 themselves, not only that the
    // segmented and flat strings agree.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", abc.md5().hex());
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", abc.sha1().hex());
    assertEquals("YWJj", abc.base64());
    assertEquals("hello, segmented world!", snapshot.toAsciiLowerCase().utf8());
    assertEquals("HELLO, SEGMENTED WORLD!", snapshot.toAsciiUpperCase().utf8());
    // Lowercasing text with no uppercase letters returns the same instance.
    assertSame(abc, abc.toAsciiLowerCase());
    assertEquals(ByteString.of(bytes("ABC")), abc.toAsciiUpperCase());
  }
}
