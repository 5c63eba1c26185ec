/*
 * Stand-in for the maker's native SDK plug-in: the kind under which the SDK registry knows the native SDK.
 */
package com.alrarix.tools.ide.bbt.core;

public class BBTNativeSDK {
	public static final String KIND = "com.alrarix.tools.ide.bbt.core.native"; //$NON-NLS-1$
}
