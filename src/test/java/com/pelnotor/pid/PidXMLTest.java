/*
 * Deploys the web application in an embedded Jetty on a free port and drives the PidXML servlet
 * with XML over HTTP. Meanwhile the test prepares and reads the same database through the Java API
 * in this JVM. Helpers build request XML, send it by POST or as a GET parameter, and pull single
 * elements out of the reply. Tests that change the shared configuration put it back in finally
 * blocks.
 */
package com.pelnotor.pid;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PidXML as the container joins it: src/main/webapp (web.xml, the listener, the servlet) in Jetty,
 * with requests over HTTP.
 */
public class PidXMLTest {
	private static final String KEY_A = "0123456789abcdef0123456789abcdef01234567";
	private static final String KEY_B = "89abcdef0123456789abcdef0123456789abcdef";
	
	private static Server server;
	private static String url;
	
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read from the connector only
		// after start.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		server.setHandler(webapp);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/PidXML";
	}
	
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}
	
	/**
	 * Writing a body with doOutput set makes HttpURLConnection send a POST.
	 */
	private static String post(String xml) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(xml.getBytes("UTF-8"));
		}
		try (InputStream is = conn.getInputStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		}
	}
	
	private static String get(String xml) throws Exception {
		// The XML goes in the xml parameter, URL-encoded so that characters such as % and +
		// survive.
		URL query = new URL(url + "?xml=" + URLEncoder.encode(xml, "UTF-8"));
		try (InputStream is = query.openStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		}
	}
	
	private static String device(String id, String key, String attributes) {
		return "<Device><ID>" + id + "</ID><Key>" + key + "</Key>" + attributes + "</Device>";
	}
	
	private static String register(String registrationKey, String devices) throws Exception {
		return post("<PIDRequest><Action>register</Action><RegistrationKey>" + registrationKey
				+ "</RegistrationKey>" + devices + "</PIDRequest>");
	}
	
	private static String authenticateRequest(String deviceID, String devices) {
		return "<PIDRequest><Action>authenticate</Action><DeviceID>" + deviceID + "</DeviceID>"
				+ devices + "</PIDRequest>";
	}
	
	private static String authenticate(String deviceID, String devices) throws Exception {
		return post(authenticateRequest(deviceID, devices));
	}
	
	private static String element(String name, String response) {
		// The content must sit on one line, and only one element of that name is expected; returns
		// null when the element is absent.
		Matcher m = Pattern.compile("<" + name + ">(.*)</" + name + ">").matcher(response);
		return m.find() ? m.group(1) : null;
	}
	
	/** Registers a new device made through the Java API with the given sub devices. */
	private static String registerNewDevice(String devices) throws Exception {
		DeviceImpl device = PidConfiguration.getInstance().createPidDatabaseImpl().addDevice();
		String response = register(device.generateRegistrationKey(), devices);
		// The response is the failure message, so a wrong result shows the whole reply.
		assertEquals(response, "PASS", element("Result", response));
		assertEquals(String.valueOf(device.getID()), element("DeviceID", response));
		return element("DeviceID", response);
	}
	
	@Test
	public void registerThenAuthenticate() throws Exception {
		// The Vendor value holds % and +, which the later GET authentication must carry through
		// URL encoding.
		String devices = device("BIOS_0", KEY_A, "<Attribute><Name>Vendor</Name><Value>Acme 100%+</Value></Attribute>")
				+ device("Processor_0", KEY_B, "");
		String deviceID = registerNewDevice(devices);
		DeviceImpl device = new DeviceImpl(Integer.parseInt(deviceID));
		assertEquals("Acme 100%+", device.getSubDevices().get("BIOS_0").getAttributes().get("Vendor"));
		
		String response = get(authenticateRequest(deviceID, devices));
		assertEquals(response, "PASS", element("Result", response));
		String sessionID = element("SessionID", response);
		assertTrue(sessionID, sessionID.matches("[0-9a-f]{32}"));
		// The client connects over loopback, so the recorded source is 127.0.0.1.
		assertEquals("127.0.0.1", device.getLastAuthSource());
		assertEquals(sessionID, device.getLastAuthSessionID());
		
		// Processor_0 now carries KEY_A instead of its registered KEY_B, so authentication fails
		// and no session is handed out.
		response = authenticate(deviceID, device("BIOS_0", KEY_A, "") + device("Processor_0", KEY_A, ""));
		assertEquals("FAIL", element("Result", response));
		assertNull(element("SessionID", response));
	}
	
	@Test
	public void refusals() throws Exception {
		String sd = device("BIOS_0", KEY_A, "");
		// The servlet reads this same configuration object, so disabling it here refuses requests;
		// finally turns it back on for the tests that follow.
		PidConfiguration.getInstance().setEnabled(false);
		try {
			assertEquals("PID_ERROR_DISABLED", element("Error", authenticate("1", sd)));
		} finally {
			PidConfiguration.getInstance().setEnabled(true);
		}
		assertEquals("PID_ERROR_XML", element("Error", post("<PIDRequest><Action>")));
		assertEquals("PID_ERROR_ACTION", element("Error", post("<PIDRequest><Action>delete</Action></PIDRequest>")));
		assertEquals("PID_ERROR_NO_REGISTRATION_KEY", element("Error", register("", sd)));
		// A well-formed key that no device holds gives FAIL without a DeviceID, not an error code.
		String unknownKey = register("AAAAA-AAAAA-AAAAA-AAAAA-AAAAA-A", sd);
		assertEquals("FAIL", element("Result", unknownKey));
		assertNull(element("DeviceID", unknownKey));
		DeviceImpl device = PidConfiguration.getInstance().createPidDatabaseImpl().addDevice();
		String key = device.generateRegistrationKey();
		String tooLong = "<Attribute><Name>Vendor</Name><Value>" + "x".repeat(129) + "</Value></Attribute>";
		// A 129-character attribute value makes registration fail, yet the same key registers
		// afterwards, so a failed attempt leaves the key usable.
		assertEquals("FAIL", element("Result", register(key, device("BIOS_0", KEY_A, tooLong))));
		assertEquals("PASS", element("Result", register(key, sd)));
		// KEY is no registered key, yet the error names the missing sub devices, so that check
		// comes before any key lookup.
		assertEquals("PID_ERROR_NO_SUBDEVICES", element("Error", register("KEY", "")));
		assertEquals("PID_ERROR_NO_SUBDEVICE_KEY", element("Error", register("KEY", device("BIOS_0", "", ""))));
		assertEquals("PID_ERROR_NO_DEVICE_ID", element("Error", authenticate("one", sd)));
		assertEquals("PID_ERROR_NO_SUBDEVICES", element("Error", authenticate("1", "")));
		// A numeric ID that fits an int but names no device.
		assertEquals("PID_ERROR_DEVICE_NOT_REGISTERED", element("Error", authenticate("2000000000", sd)));
	}
	
	@Test
	public void devicePolicyRequiresItsTypesAndSetsOthersAside() throws Exception {
		String deviceID = registerNewDevice(device("BIOS_0", KEY_A, "") + device("Processor_0", KEY_B, ""));
		// Swaps in a policy that requires only BIOS; null is set back in finally so later tests
		// don't run under it.
		PidConfiguration.getInstance().setDevicePolicyFactory(new DevicePolicyImplFactory() {
			public DevicePolicyImpl createPolicyImpl() {
				return new DevicePolicyImpl() {
					protected boolean IsRequired(SubDevice.Type t) {
						return t == SubDevice.Type.BIOS;
					}
				};
			}
		});
		try {
			assertEquals("FAIL", element("Result", authenticate(deviceID, device("Processor_0", KEY_B, ""))));
			// Processor_0 presents the wrong key yet passes, since the policy sets non-BIOS sub
			// devices aside.
			assertEquals("PASS", element("Result", 
					authenticate(deviceID, device("BIOS_0", KEY_A, "") + device("Processor_0", KEY_A, ""))));
		} finally {
			PidConfiguration.getInstance().setDevicePolicyFactory(null);
		}
	}
}
