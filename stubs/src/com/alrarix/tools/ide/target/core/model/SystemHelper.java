/*
 * Stand-in for the maker's target framework: reads a target system's properties.
 */
package com.alrarix.tools.ide.target.core.model;

import java.util.Map;

public class SystemHelper {
	public static final String CPU = "cpu"; //$NON-NLS-1$

	public static String getCPU(Map<String, String> system) {
		return system.get(CPU);
	}
}
