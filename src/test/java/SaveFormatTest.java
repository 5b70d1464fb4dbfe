import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveFormatTest {

	/** Save records put shorts high byte first and ints low byte first; a long is eight 0xFF. */
	@Test
	public void writerByteOrder() {
		ByteWriter writer = new ByteWriter();
		// Fourteen bytes: two for the short, four for the int, eight for the long.
		writer.allocate(14);
		writer.writeShort(0x1234);
		writer.writeInt(0x01020304);
		writer.writeLong(5L);
		byte f = (byte) 0xFF;
		assertArrayEquals(new byte[] { 0x12, 0x34, 4, 3, 2, 1, f, f, f, f, f, f, f, f }, writer.buffer);
	}

	/** A range from a start index is written from there and read back into the same place. */
	@Test
	public void rangesKeepTheirStartIndex() {
		ByteWriter writer = new ByteWriter();
		writer.allocate(10);
		// Only ints 8 and 9 (indices 1 and 2) and byte 3 (index 2) are written: two ints and one
		// byte, nine of the ten bytes.
		writer.writeInts(new int[] { 7, 8, 9 }, 1, 2);
		writer.writeBytes(new byte[] { 1, 2, 3 }, 2, 1);
		ByteReader reader = new ByteReader();
		reader.buffer = writer.buffer;
		// The reader's size is the writer's position, so reads end where writing stopped.
		reader.size = writer.position;
		int[] ints = new int[3];
		reader.readInts(ints, 1, 2);
		byte[] bytes = new byte[3];
		reader.readBlock(bytes, 2, 1);
		assertArrayEquals(new int[] { 0, 8, 9 }, ints);
		assertArrayEquals(new byte[] { 0, 0, 3 }, bytes);
	}

	/** A slot's eight-byte time fields come back whole, high bytes included. */
	@Test
	public void longsComeBackWhole() {
		byte[] field = new byte[8];
		// 0x0123456789 needs a fifth byte, so it fails if only the low four bytes survive.
		SeededRandomUtil.writeLong(field, 0, 0x0123456789L);
		assertEquals(0x0123456789L, SeededRandomUtil.readLong(field, 0));
		// 3000000000 is above the int maximum 2147483647, so its low word has bit 31 set and turns
		// negative if read as a signed int.
		SeededRandomUtil.writeLong(field, 0, 3000000000L);
		assertEquals(3000000000L, SeededRandomUtil.readLong(field, 0));
	}
}
