/*
 * Feeds RequestParser XML strings and reads back the action, keys, device ID and sub devices it
 * collects. One parser can be reused, with each parse starting from an empty state.
 */
package com.pelnotor.pid;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;
import org.xml.sax.SAXException;

public class RequestParserTest {

	@Test
	public void readsRegisterRequestWithSubDevicesAndAttributes() throws Exception {
		RequestParser parser = new RequestParser();
		// The registration key is trimmed, element names are read regardless of case (the second
		// device is in lower case), and the Version element is accepted.
		parser.parse("<PIDRequest><Version>1</Version><Action>register</Action><RegistrationKey> KEY </RegistrationKey>"
				+ "<Device><ID>BIOS_0</ID><Key>k0</Key><Attribute><Name>Vendor</Name><Value>X</Value></Attribute>"
				+ "<Attribute><Name>Serial</Name><Value>42</Value></Attribute></Device>"
				+ "<device><id>Processor_0</id><key>k1</key></device></PIDRequest>");
		
		assertEquals("register", parser.getAction());
		assertEquals("KEY", parser.getRegistrationKey());
		Map<String, SubDevice> subDevices = parser.getSubDevices();
		assertEquals(2, subDevices.size());
		SubDevice bios = subDevices.get("BIOS_0");
		assertEquals("k0", bios.getKey());
		assertEquals("X", bios.getAttributes().get("Vendor"));
		assertEquals("42", bios.getAttributes().get("Serial"));
		// A device with no Attribute elements gets an empty map, not null.
		assertTrue(subDevices.get("Processor_0").getAttributes().isEmpty());
	}

	@Test
	public void readsAuthenticateRequestAndForgetsThePreviousOne() throws Exception {
		RequestParser parser = new RequestParser();
		parser.parse("<PIDRequest><Action>register</Action><RegistrationKey>KEY</RegistrationKey></PIDRequest>");
		parser.parse("<PIDRequest><Action>authenticate</Action><DeviceID>7</DeviceID>"
				+ "<Device><ID>BIOS_0</ID><Key>k0</Key></Device></PIDRequest>");
		
		assertEquals("authenticate", parser.getAction());
		assertEquals("7", parser.getDeviceID());
		// A field that the new request lacks reads as an empty string, neither null nor the old
		// value.
		assertEquals("", parser.getRegistrationKey());
		assertEquals("k0", parser.getSubDevices().get("BIOS_0").getKey());
	}

	@Test(expected = SAXException.class)
	public void xmlThatDoesNotParseThrows() throws Exception {
		// The Action element is never closed, so the parse throws SAXException.
		new RequestParser().parse("<PIDRequest><Action>register</PIDRequest>");
	}
}
