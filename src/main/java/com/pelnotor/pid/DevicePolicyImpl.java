package com.pelnotor.pid;

import java.util.Map;

/**
 * Class to encapsulate a specific device policy used to
 * authenticate PositiveID devices.
 *
 */
public abstract class DevicePolicyImpl {
	/**
	 * Checks to see if the authentication data conforms to the policy.
	 * Sub devices of types that are not required are removed from the authentication data.
	 * @param authSubDevices the sub devices from the authentication device.
	 * @param storedSubDevices the sub device from the database device.
	 * @return true if the authentication data conforms to the policy; otherwise, false.
	 */
	public boolean check(Map<String, SubDevice> authSubDevices, Map<String, SubDevice> storedSubDevices) {
		// Mutates authSubDevices: every sub device of a non-required type is removed. Returning
		// false early leaves later types unprocessed.
		for (SubDevice.Type t : SubDevice.Type.values()) {
			if (IsRequired(t)) {
				if (!checkSubDevices(authSubDevices, storedSubDevices, t))
					return false;
			} else {
				removeSubDevices(authSubDevices, t);
			}
		}
		
		return true;
	}
	
	/**
	 * Checks to see if a {@link SubDevice} type is required to authenticate.
	 * @param t the {@link SubDevice} type to be checked.
	 * @return true if the {@link SubDevice} type is required to authenticate; otherwise false.
	 */
	protected abstract boolean IsRequired(SubDevice.Type t);
		
	/**
	 * Stored sub devices are named type_0, type_1 and so on. The scan stops at the first missing
	 * index: if t_0 and t_2 are stored but not t_1, only t_0 must be present in the authentication
	 * data.
	 */
	private boolean checkSubDevices(
			Map<String, SubDevice> authSubDevices, Map<String, SubDevice> storedSubDevices, SubDevice.Type t) {
		int i = 0;
		String sdName = t.toString() + "_" + i;
		SubDevice sd = storedSubDevices.get(sdName);
		while (sd != null) {
			if (authSubDevices.get(sdName) == null)
				return false;
			
			sdName = t.toString() + "_" + (++i);
			sd = storedSubDevices.get(sdName);
		}
		
		return true;
	}
	
	/**
	 * Removes consecutive names from type_0 upward and stops at the first gap, so entries after a
	 * gap remain.
	 */
	private void removeSubDevices(Map<String, SubDevice> subDevices, SubDevice.Type t) {
		int i = 0;
		String sdName = t.toString() + "_" + i;
		while (subDevices.containsKey(sdName)) {
			subDevices.remove(sdName);
			sdName = t.toString() + "_" + (++i);
		}
	}
}
