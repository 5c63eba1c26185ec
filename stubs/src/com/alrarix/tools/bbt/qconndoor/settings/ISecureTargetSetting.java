/*
 * Stand-in for the maker's secure device connection: where and how to reach a device.
 */
package com.alrarix.tools.bbt.qconndoor.settings;

public interface ISecureTargetSetting {
	String getHost();

	String getPassword();
}
