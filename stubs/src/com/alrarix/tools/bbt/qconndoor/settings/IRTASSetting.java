/*
 * Stand-in for the maker's secure device connection: an RTAS server, which grants root on a device.
 */
package com.alrarix.tools.bbt.qconndoor.settings;

public interface IRTASSetting {
	String server();

	int port();
}
