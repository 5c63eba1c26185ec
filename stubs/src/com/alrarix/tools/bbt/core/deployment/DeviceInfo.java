/*
 * Stand-in for the maker's SDK core: the device info the deployer lists, as key/value results.
 */
package com.alrarix.tools.bbt.core.deployment;

import com.alrarix.tools.bbt.core.targets.DevicePIN;

import java.util.Map;

import org.osgi.framework.Version;

public class DeviceInfo {
	public enum DeviceHardwareType { PRODUCTION, DEVELOPMENT, SIMULATOR }

	private final Map<String, String> results;

	public DeviceInfo(Map<String, String> results) {
		this.results = results;
	}

	public Map<String, String> getResults() {
		return results;
	}

	/** Null when the device listed no PIN or one that is not hexadecimal. */
	public DevicePIN getDevicePIN() {
		try {
			return results.containsKey("devicepin") ? DevicePIN.fromHexString(results.get("devicepin")) : null; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (DevicePIN.DevicePINFormatException e) {
			return null;
		}
	}

	public Version getOsVersion() {
		return results.containsKey("osversion") ? Version.parseVersion(results.get("osversion")) : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public DeviceHardwareType getHardwareType() {
		return results.containsKey("hardwaretype") ? DeviceHardwareType.valueOf(results.get("hardwaretype")) : null; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
