// A fixed number of bits, packed eight to a byte.
public final class BitArray {

	byte[] bits;

	int byteLength;

	/**
	 * This replaces the array with zeros and must run before fill, read, getBit or setBit.
	 */
	final void allocate(int count) {
		// Rounds up to whole bytes. For example, 10 bits need 2 bytes.
		byteLength = (count + 7) / 8;
		bits = new byte[byteLength];
	}

	final void fill(boolean value) {
		int fillByte = (value ? -1 : 0);
		for (int index = 0; index < byteLength; index++) {
			bits[index] = (byte)fillByte;
		}
	}

	final void read(ByteReader reader) {
		// Exactly byteLength bytes are read into the array sized by allocate.
		reader.readBlock(bits, 0, byteLength);
	}

	/**
	 * There is no range check, and up to seven padding bits in the last byte can be read.
	 */
	final boolean getBit(int index) {
		boolean value;
		// Bit 10 is in byte 1, with mask 1<<2 = 4. Bit 7 gives (byte)-128, which still matches
		// because both sides sign-extend the same way.
		int byteIndex = index / 8;
		byte mask = (byte)(1 << (index % 8));
		if ((bits[byteIndex] & mask) == mask) {
			value = true;
		} else {
			value = false;
		}
		return value;
	}

	final void setBit(int index, boolean value) {
		int byteIndex = index / 8;
		byte mask = (byte)(1 << (index % 8));
		// mask ^ 255 clears only the target bit before the new value is ORed in.
		bits[byteIndex] = (byte)((bits[byteIndex] & (mask ^ 255)) | (value ? mask
				: (byte)0));
	}
}
