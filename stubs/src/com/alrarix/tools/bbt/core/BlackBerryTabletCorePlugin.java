/*
 * Stand-in for the maker's SDK core plug-in: its trace and error output go to standard error.
 */
package com.alrarix.tools.bbt.core;

public class BlackBerryTabletCorePlugin {
	public static void trace(String message) {
		System.err.println("[bbt.core] " + message); //$NON-NLS-1$
	}

	public static void error(Throwable t) {
		System.err.println("[bbt.core] error: " + t); //$NON-NLS-1$
	}
}
