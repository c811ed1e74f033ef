package com.pelnotor.utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * A utility class used to generate session IDs for use by devices.
 * <br><br>
 * 
 * These IDs are 128-bits long and are represented as a MD5 hexadecimal digest.
 */
public class SessionID {

	/**
	 * Shared by every call. If SHA1PRNG is missing, the platform's default SecureRandom is used.
	 */
	private static Random rand;
	private static long counter = 0;
	private static final Logger logger = Logger.getLogger(SessionID.class);
	
	static {
		try {
			rand = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			logger.warn("PositiveID: SHA1PRNG unavailable, using the default secure random.", e);
			rand = new SecureRandom();
		}
	}
	
	/**
	 * Generates a session id using the provided seed as additional entropy.
	 * <br><br>
	 * The following steps are used to generate a new id:<br>
	 * 1) Two 8-byte numbers are taken from the system clock and a static counter<br>
	 * 2) A random 16-byte number is generated from a SHA1PRNG random number generator<br>
	 * 3) The seed is mapped to its byte equivalent<br>
	 * 4) The generated data (Steps 1 to 3) is then run through an MD5 digest<br>
	 * 5) The digest is returned as a session id in hexadecimal format
	 * 
	 * @param seed Additional data mixed into the id; may be null
	 * @return The generated session id, or null if generation failed
	 */
	public static final synchronized String generate(String seed) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		try {
			dos.writeLong(System.currentTimeMillis());
			// The counter gives two calls in the same millisecond different input.
			dos.writeLong(counter++);
			byte[] randBytes = new byte[16];
			rand.nextBytes(randBytes);
			dos.write(randBytes, 0, randBytes.length);
			if (seed != null)
				dos.writeChars(seed);
		} catch (IOException e) {
			logger.error("PositiveID: Session ID data generation failed.", e);
			return null;
		}
		
		// The 16-byte digest becomes 32 lowercase hex characters.
		return DigestUtils.md5Hex(os.toByteArray());
	}
}
