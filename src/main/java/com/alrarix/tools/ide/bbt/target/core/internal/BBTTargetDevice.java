/*
 * Keeps a device's attributes as string properties in the base class, each under one of the key
 * constants, and converts them to and from typed values on access. Reads that fail to parse are
 * logged and return null rather than throwing. The PIN doubles as the unique ID, which the target
 * descriptor persists as its last-device key.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.core.targets.AbstractTargetDevice;
import com.alrarix.tools.bbt.core.targets.DevicePIN;

import org.osgi.framework.Version;

/**
 * Represents a unique BlackBerry Tablet device.
 * <p>
 * Devices are identified by their device pin.
 */
public class BBTTargetDevice extends AbstractTargetDevice {
	
	/**
	 * Property keys for the stored values; changing one leaves values already saved under the old
	 * key unreadable.
	 */
	public static final String BBT_TARGET_OS_VERSION = "os-version";
	public static final String BBT_TARGET_HARDWARE_MODEL = "hardware-model"; 
	public static final String BBT_TARGET_HARDWARE_MODEL_FULL = "hardware-model-full"; 
	public static final String BBT_TARGET_HARDWARE_FAMILY = "hardware-family"; 
	public static final String BBT_TARGET_HARDWARE_TYPE = "hardware-type"; 
	public static final String BBT_TARGET_DEVICE_NAME = "device-name"; 
	public static final String BBT_TARGET_DEVICE_PIN = "device-pin"; 

	@Override
	public DevicePIN getUniqueId() {
		// Because the ID is the PIN, a device whose PIN property is missing or malformed has a
		// null ID.
		return getDevicePIN();
	}

	/**
	 * Returns this device's pin. Devices use pin as unique identifiers.
	 */
	public DevicePIN getDevicePIN() {
		DevicePIN pin = null;
		String pinStr = getProperty(BBT_TARGET_DEVICE_PIN);
		if (pinStr != null) {
			try {
				// Expects the prefixed hex form that setDevicePIN writes.
				pin = DevicePIN.fromHexString(pinStr);
			} catch (DevicePIN.DevicePINFormatException e) {
				BBTTargetCore.error(e);
			}
		}
		return pin;
	}

	public void setDevicePIN(DevicePIN devicePIN) {
		setProperty(BBT_TARGET_DEVICE_PIN, devicePIN.toPrefixedHexString());
	}

	public String getDeviceName() {
		return getProperty(BBT_TARGET_DEVICE_NAME);
	}

	public void setDeviceName(String name) {
		setProperty(BBT_TARGET_DEVICE_NAME, name);
	}

	public Version getOSVersion() {
		Version version = null;
		String versionStr = getProperty(BBT_TARGET_OS_VERSION);
		if (versionStr != null) {
			try {
				// parseVersion reads dotted numbers, for example "2.0.1" gives major 2, minor 0,
				// micro 1; malformed text is logged and null is returned.
				version = Version.parseVersion(versionStr);
			} catch (IllegalArgumentException e) {
				BBTTargetCore.error(e);
			}
		}
		return version;
	}

	public void setOSVersion(Version osVersion) {
		// refreshDevice passes the version straight from the device info; null removes it.
		setProperty(BBT_TARGET_OS_VERSION, osVersion == null ? null : osVersion.toString());
	}

	public String getHardwareModel() {
		return getProperty(BBT_TARGET_HARDWARE_MODEL);
	}

	public void setHardwareModel(String model) {
		setProperty(BBT_TARGET_HARDWARE_MODEL, model);
	}

	public String getHardwareModelFull() {
		return getProperty(BBT_TARGET_HARDWARE_MODEL_FULL);
	}

	public void setHardwareModelFull(String model) {
		setProperty(BBT_TARGET_HARDWARE_MODEL_FULL, model);
	}

	public String getHardwareFamily() {
		return getProperty(BBT_TARGET_HARDWARE_FAMILY);
	}

	public void setHardwareFamily(String family) {
		setProperty(BBT_TARGET_HARDWARE_FAMILY, family);
	}

	public DeviceInfo.DeviceHardwareType getHardwareType() {
		DeviceInfo.DeviceHardwareType hardwareType = null;
		String hardwareTypeName = getProperty(BBT_TARGET_HARDWARE_TYPE);
		if (hardwareTypeName != null) {
			try {
				// valueOf needs the exact enum constant name that setHardwareType writes.
				hardwareType = DeviceInfo.DeviceHardwareType.valueOf(hardwareTypeName);
			} catch (IllegalArgumentException e) {
				BBTTargetCore.error(e);
			}
		}
		return hardwareType;
	}

	public void setHardwareType(DeviceInfo.DeviceHardwareType type) {
		// Stores the enum constant's name so that getHardwareType can read it back with valueOf.
		setProperty(BBT_TARGET_HARDWARE_TYPE, type.name());
	}
}
