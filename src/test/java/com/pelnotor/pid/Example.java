package com.pelnotor.pid;

/**
 * The embedding program's part: makes a device for a user and prints its registration key, which
 * the device then sends in its register request to PidXML.
 * Usage: Example username
 */
public class Example {
	public static void main(String[] args) {
		PidDatabaseImpl database = PidConfiguration.getInstance().createPidDatabaseImpl();
		if (!database.open()) {
			System.out.println("The database can't be opened (is the server running?).");
			return;
		}
		UserImpl user = database.addUser(args[0]);
		if (user == null)
			user = database.getUser(args[0]);
		DeviceImpl device = database.addDevice();
		user.associateDevice(device);
		System.out.println("DeviceID: " + device.getID());
		System.out.println("RegistrationKey: " + device.generateRegistrationKey());
		database.close();
	}
}
