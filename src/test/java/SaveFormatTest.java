import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SaveFormatTest {

	/** Save records put shorts high byte first and ints low byte first; a long is eight 0xFF. */
	@Test
	public void writerByteOrder() {
		ByteWriter writer = new ByteWriter();
		writer.allocate(14);
		writer.writeShort(0x1234);
		writer.writeInt(0x01020304);
		writer.writeLong(5L);
		byte f = (byte) 0xFF;
		assertArrayEquals(new byte[] { 0x12, 0x34, 4, 3, 2, 1, f, f, f, f, f, f, f, f }, writer.buffer);
	}
}
