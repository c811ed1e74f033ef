package com.pelnotor.utility;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * A utility class to decrypt DES data.
 */
public class DESCodec {

	/**
	 * Decrypts DES data (ECB mode, PKCS5 padding).
	 * @param data the encrypted data.
	 * @param key the key; its first 8 bytes in UTF-8 form the DES key.
	 * @return the decrypted data.
	 * @throws GeneralSecurityException if the data does not decrypt with the key.
	 * @throws UnsupportedEncodingException never, UTF-8 is always supported.
	 */
	public static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, 
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF8"))));
		return cipher.doFinal(data);
	}
}
