/*
 * Checks DevicePolicyImpl.check with a policy that requires only the BIOS type. The first map is
 * the stored set and check prunes it in place; the second map is the presented set.
 */
package com.pelnotor.pid;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DevicePolicyImplTest {

	private final DevicePolicyImpl biosRequired = new DevicePolicyImpl() {
		protected boolean IsRequired(SubDevice.Type t) {
			return t == SubDevice.Type.BIOS;
		}
	};

	private static Map<String, SubDevice> subDevices(String... names) {
		Map<String, SubDevice> result = new HashMap<String, SubDevice>();
		for (String name : names)
			result.put(name, new SubDevice(name, "key"));
		return result;
	}

	@Test
	public void requiredTypePresentPassesAndOtherTypesAreRemoved() {
		Map<String, SubDevice> auth = subDevices("BIOS_0", "BIOS_1", "Processor_0", "Processor_1");
		
		assertTrue(biosRequired.check(auth, subDevices("BIOS_0", "BIOS_1", "Processor_0")));
		// After a pass, only the BIOS entries remain in the stored map.
		assertEquals(subDevices("BIOS_0", "BIOS_1").keySet(), auth.keySet());
	}

	@Test
	public void requiredTypeMissingFails() {
		// The presented BIOS_1 has no stored counterpart, and that is enough for check to return
		// false.
		assertFalse(biosRequired.check(subDevices("BIOS_0", "Processor_0"), subDevices("BIOS_0", "BIOS_1")));
	}
}
