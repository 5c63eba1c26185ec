/*
 * Holds the three strings read from a device's discovery response: its PIN, device name and
 * platform version. It is a plain bean with a getter and setter for each, and every field stays
 * null until it is set.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

/**
 * The discovery information a RIM tablet publishes about itself.
 */
public class BBTDeviceDiscoveryData {
	private String bbPin;
	private String deviceName;
	private String platformVersion;

	public String getBbPin() {
		return bbPin;
	}

	public void setBbPin(String bbPin) {
		this.bbPin = bbPin;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public void setPlatformVersion(String platformVersion) {
		this.platformVersion = platformVersion;
	}
}
