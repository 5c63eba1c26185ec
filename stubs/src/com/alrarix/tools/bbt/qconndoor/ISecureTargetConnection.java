/*
 * Stand-in for the maker's secure device connection: an open link to a device.
 */
package com.alrarix.tools.bbt.qconndoor;

public interface ISecureTargetConnection {
	boolean isConnected();

	void keepAlive();

	void close();
}
