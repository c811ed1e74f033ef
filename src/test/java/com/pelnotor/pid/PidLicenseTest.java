/*
 * Feeds the license decoder a string that does not decrypt, and checks that the license stays
 * invalid with its default values, such as five users and no devices.
 */
package com.pelnotor.pid;

import static org.junit.Assert.*;

import org.junit.Test;

public class PidLicenseTest {

	@Test
	public void keyThatDoesNotDecryptLeavesLicenseInvalidWithDefaults() {
		PidLicense license = PidLicense.getInstance();
		license.decodeLicense("bm90IGEgbGljZW5jZSBhdCBhbGwh");
		
		assertFalse(license.isValid());
		assertNull(license.getExpiryDate());
		assertEquals("", license.getLicenseNumber());
		assertEquals(5, license.getMaxUsers());
		assertEquals(0, license.getMaxDevices());
		assertEquals(0, license.getValidModules().length);
	}
}
