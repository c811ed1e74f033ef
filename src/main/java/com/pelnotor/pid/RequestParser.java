/*
 * Turns an XML request string into a version, action, registration key, device ID, additional data
 * and a map of sub-devices keyed by ID. parse clears earlier results and runs a SAX parser with
 * this object as handler, whose start, text and end callbacks fill the fields. Element names are
 * matched by qualified name, ignoring case and nesting depth.
 */
package com.pelnotor.pid;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RequestParser extends DefaultHandler {

	private String version;
	private String action;
	private String registrationKey;
	private String deviceID;
	private String additionalData;
	private Hashtable<String, SubDevice> subDevices = null;
	
	private String subDeviceID = "";
	private String subDeviceKey = "";
	private String attributeName = "";
	private Hashtable<String, String> subDeviceAttributes = null;
	
	private StringBuffer textBuffer;
	
	public void parse(String xmlData) throws ParserConfigurationException, SAXException, IOException {
		// Reset runs before the empty check, so null or empty input leaves all strings empty and
		// the map empty instead of keeping the last request.
		reset();
		
		if (xmlData == null || xmlData.length() == 0)
			return;
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities from request data
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader xmlReader = new StringReader(xmlData);
        InputSource xmlSource = new InputSource(xmlReader);
        SAXParser saxParser = factory.newSAXParser();
        saxParser.parse(xmlSource, this);
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getRegistrationKey() {
		return registrationKey;
	}
	
	public String getDeviceID() {
		return deviceID;
	}
	
	public String getAdditionalData() {
		return additionalData;
	}
	
	/**
	 * Returns the map itself; reset installs a new map rather than clearing this one, so a map
	 * already handed out keeps its entries.
	 */
	public Map<String, SubDevice> getSubDevices() {
		return subDevices;
	}
	
	public void reset() {
		version = "";
		action = "";
		registrationKey = "";
		deviceID = "";
		additionalData = "";
		
		subDevices = new Hashtable<String, SubDevice>();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		if (qName.equalsIgnoreCase("device")) {
			subDeviceID = "";
			subDeviceKey = "";
			subDeviceAttributes = null;
		} else if (qName.equalsIgnoreCase("attribute")) {
			attributeName = "";
		}
		
		// Clearing here and after each end tag keeps only text since the latest tag, which for a
		// leaf such as <id>cpu</id> is just "cpu".
		textBuffer = null;
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String data = "";
		if (textBuffer != null)
			data = textBuffer.toString().trim();
		
		if (qName.equalsIgnoreCase("version")) {
			version = data;
		} else if (qName.equalsIgnoreCase("action")) {
			action = data;
		} else if (qName.equalsIgnoreCase("registrationkey")) {
			registrationKey = data;
		} else if (qName.equalsIgnoreCase("deviceid")) {
			deviceID = data;
		} else if (qName.equalsIgnoreCase("additionaldata")) {
			additionalData = data;
		} else if (qName.equalsIgnoreCase("id")) {
			subDeviceID = data;
			// The attribute map is created only when an id closes, so a value element needs an id
			// earlier in the same device.
			subDeviceAttributes = new Hashtable<String, String>();
		} else if (qName.equalsIgnoreCase("key")) {
			subDeviceKey = data;
		} else if (qName.equalsIgnoreCase("name")) {
			attributeName = data;
		} else if (qName.equalsIgnoreCase("value")) {
			subDeviceAttributes.put(attributeName, data);
		} else if (qName.equalsIgnoreCase("device")) {
			// A repeated id replaces the earlier entry, and a device without id is stored under
			// the empty string;
			// <device><id>cpu</id><key>k1</key><attribute><name>speed</name><value>2</value></attribute></device>
			// stores cpu as SubDevice(cpu, k1, {speed=2}).
			subDevices.put(subDeviceID, new SubDevice(subDeviceID, subDeviceKey, subDeviceAttributes));
		}
		
		textBuffer = null;
	}
	
	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException {
		if (textBuffer == null)
			textBuffer = new StringBuffer();
		
		textBuffer.append(buf, offset, len);
	}
	
	@Override
	public void error(SAXParseException e) throws SAXParseException {
		throw e;
	}
	
}
