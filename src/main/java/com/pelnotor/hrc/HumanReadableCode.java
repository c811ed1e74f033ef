package com.pelnotor.hrc;

/**
 * Encodes binary data as human-readable code: 5 bits a character, from an alphabet of 32
 * characters that a person does not mistake for one another (no I, O, 0 or 1).
 *
 */
public class HumanReadableCode {
	private static final char[] ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

	/**
	 * Encodes data, most significant bit first. The last character is padded with zero bits, so
	 * 16 bytes give 26 characters.
	 * @param data the data to encode.
	 * @return the human-readable code.
	 */
	public static String encode(byte[] data) {
		StringBuffer result = new StringBuffer();
		int buffer = 0;
		int bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xFF);
			bits += 8;
			while (bits >= 5) {
				bits -= 5;
				result.append(ALPHABET[(buffer >> bits) & 0x1F]);
			}
		}
		if (bits > 0)
			result.append(ALPHABET[(buffer << (5 - bits)) & 0x1F]);
		
		return result.toString();
	}
}
