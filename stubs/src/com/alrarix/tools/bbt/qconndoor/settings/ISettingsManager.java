/*
 * Stand-in for the maker's secure device connection: makes the setting of a device.
 */
package com.alrarix.tools.bbt.qconndoor.settings;

public interface ISettingsManager {
	ISettingsManager INSTANCE = (host, port, version, password, save) -> new ISecureTargetSetting() {
		public String getHost() {
			return host;
		}

		public String getPassword() {
			return password;
		}
	};

	ISecureTargetSetting addTargetSetting(String host, int port, int version, String password, boolean save);
}
