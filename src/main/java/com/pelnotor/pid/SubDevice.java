/*
 * Holds one sub-device's name, key and a map of named string attributes, as built by the request
 * parser from a device element.
 */
package com.pelnotor.pid;

import java.util.Hashtable;
import java.util.Map;

public class SubDevice {

	private String _name;
	private String _key;
	private Map<String, String> _attributes;
	
	public enum Type {
		BIOS,
		On_Board_Device,
		Processor,
		System_Enclosure,
		Network_Adapter,
		Network_Adapter_Configuration,
		Desktop_Monitor,
		Computer_System,
		Base_Board,
		Pointing_Device,
		Keyboard,
		Operating_System,
		Fixed_Drive,
		CDROM_Drive;
	}
	
	public SubDevice(String name, String key) {
		_name = name;
		_key = key;
		_attributes = new Hashtable<String, String>();
	}
	
	/**
	 * Stores the given map itself, so changes through either reference are seen by both;
	 * addAttribute needs it to be non-null.
	 */
	public SubDevice(String name, String key, Map<String, String> attributes) {
		_name = name;
		_key = key;
		_attributes = attributes;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getKey() {
		return _key;
	}
	
	public void addAttribute(String name, String value) {
		_attributes.put(name, value);
	}
	
	public Map<String, String> getAttributes() {
		return _attributes;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("SubDevice: \n");
		buf.append("\tName: ").append(_name).append("\n");
		buf.append("\tKey: ").append(_key).append("\n");
		// Attributes print through the map's own toString, for example {speed=2}.
		buf.append("\tAttributes: ").append(_attributes).append("\n");
		
		return buf.toString();
	}
}
