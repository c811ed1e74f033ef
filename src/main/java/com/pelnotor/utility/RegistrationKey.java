package com.pelnotor.utility;

import com.pelnotor.hrc.HumanReadableCode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * A utility class to generate Registration Keys used by the PID server.
 * <br><br>
 * Keys are built from a 128-bit digest and are represented as blocks of 5 human-readable code
 * characters that are delimited by dashes. See {@link HumanReadableCode} for a description of the
 * human-readable character set.
 */
public class RegistrationKey {

	/**
	 * Shared by every call. If SHA1PRNG is missing, keys are still produced from java.util.Random,
	 * and the only sign is the warning.
	 */
	private static Random rand;
	private static long counter = 0;
	private static final Logger logger = Logger.getLogger(RegistrationKey.class);
	
	static {
		try {
			rand = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			logger.warn("PositiveID: Secure random unavailable.", e);
			rand = new Random();
		}
	}
	
	/**
	 * Generates a registration key using the provided seed as additional entropy.
	 * <br><br>
	 * The following steps are used to generate a new key:<br>
	 * 1) Two 8-byte numbers are taken from the system clock and a static counter<br>
	 * 2) A random 16-byte number is generated from a SHA1PRNG random number generator<br>
	 * 3) The seed's string representation is mapped to its byte equivalent<br>
	 * 4) The generated data (Steps 1 to 3) is then run through an MD5 digest<br>
	 * 5) The digested data is then encoded into string format using the HumanReadableCode class<br>
	 * 6) Dashes are inserted after every 5 human-readable code characters to guide the user's
	 * 	  easy manual entry<br>
	 * 7) The entire string is then returned as a registration key
	 * 
	 * @param seed Additional data mixed into the key; may be null
	 * @return The generated registration key, or null if generation failed
	 */
	public static final String generate(Object seed) {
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
				dos.writeChars(seed.toString());
		} catch (IOException e) {
			logger.error("PositiveID: Registration key data generation failed.", e);
			return null;
		}
		
		// MD5 always yields 16 bytes, whatever the seed length.
		byte[] hashedData = DigestUtils.md5(os.toByteArray());
		StringBuffer key = new StringBuffer(HumanReadableCode.encode(hashedData));
		
		// Each insert shifts later characters by one, hence the step of 6. For "ABCDEFGHIJ" a dash
		// goes in at 5, giving "ABCDE-FGHIJ". Then i = 11 is not below the length of 11, so there
		// is never a trailing dash.
		for (int i = 5; i < key.length(); i += 6)
			key.insert(i, '-');
		
		return key.toString();
	}
}
