package com.beltatra.audio;

/**
 * 
 * <p>
 * Table driven CRC-32 calculation with the polynomial 0x04C11DB7.
 * </p>
 * 
 */
public final class OggCrc {

	private static int[] crcTable = new int[256];

	// Static initializer - builds the lookup table
	static {

		for (int i = 0; i < crcTable.length; i++) {
			// The table is built most significant bit first, with no reflection: crcTable[0] is 0
			// and crcTable[1] is 0x04C11DB7.
			int r = i << 24;
			for (int j = 0; j < 8; j++) {
				if ((r & 0x80000000) != 0)
					r = (r << 1) ^ 0x4c11db7;
				else
					r <<= 1;
			}
			crcTable[i] = (r & 0xffffffff);
		}
	}

	private static int updateCrc(int init, byte[] b, int off, int len) {
		for (int i = off; i < len + off; i++) {

			// Looks up the top byte of the running value xor the next input byte.
			init = crcTable[(init >>> 24 & 0xff) ^ (b[i] & 0xff)] ^ (init << 8);
		}

		return init;
	}

}
