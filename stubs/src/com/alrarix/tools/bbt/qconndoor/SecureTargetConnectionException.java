/*
 * Stand-in for the maker's secure device connection: a device refused the link.
 */
package com.alrarix.tools.bbt.qconndoor;

public class SecureTargetConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public SecureTargetConnectionException(String message) {
		super(message);
	}
}
