/*
 * Runs the database API end to end against one shared PidDatabaseImpl, opened once before all
 * tests and closed once after them. It covers a device's registration key, sub devices and
 * removal, then a user's creation, device links and removal. If open fails, the class fails before
 * any test runs.
 */
package com.pelnotor.pid;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Java API that the embedding program calls, against the database.
 */
public class PidDatabaseImplTest {
	private static PidDatabaseImpl database = PidConfiguration.getInstance().createPidDatabaseImpl();
	
	@BeforeClass
	public static void open() {
		assertTrue(database.open());
	}
	
	@AfterClass
	public static void close() {
		database.close();
	}
	
	@Test
	public void deviceLife() {
		DeviceImpl device = database.addDevice();
		String key = device.generateRegistrationKey();
		// Trimmed because the stored key may come back padded with spaces.
		assertEquals(key, device.getRegistrationKey().trim());
		assertEquals(device, database.getDevice(key));
		device.removeRegistrationKey();
		assertNull(device.getRegistrationKey());
		// Once the key is removed, it no longer finds the device.
		assertNull(database.getDevice(key));
		
		Map<String, SubDevice> subDevices = new Hashtable<String, SubDevice>();
		subDevices.put("BIOS_0", new SubDevice("BIOS_0", "0123456789abcdef0123456789abcdef01234567", 
				new Hashtable<String, String>(Map.of("Vendor", "Acme", "Version", "2"))));
		assertTrue(device.setSubDevices(subDevices));
		SubDevice stored = device.getSubDevices().get("BIOS_0");
		assertEquals("0123456789abcdef0123456789abcdef01234567", stored.getKey());
		assertEquals(Map.of("Vendor", "Acme", "Version", "2"), stored.getAttributes());
		
		database.removeDevice(device);
		assertNull(database.getDevice(device.getID(), true));
	}
	
	@Test
	public void users() {
		// A fresh name each run, since a user left over from an earlier run would make addUser
		// return null.
		String name = "user" + System.nanoTime();
		UserImpl user = database.addUser(name);
		assertEquals(user, database.getUser(name));
		assertTrue(database.getUsers().contains(user));
		assertTrue(database.getUsernames().contains(name));
		// A second addUser with the same name returns null rather than a second user.
		assertNull(database.addUser(name));
		
		DeviceImpl device = database.addDevice();
		user.associateDevice(device);
		assertEquals(Collections.singleton(device), user.getDevices());
		user.disassociateDevice(device);
		assertTrue(user.getDevices().isEmpty());
		
		database.removeUser(user);
		assertNull(database.getUser(name));
	}
}
