/*
 * Stand-in for the maker's target framework plug-in: holds the target registry.
 */
package com.alrarix.tools.ide.target.core;

public class TargetCorePlugin {
	private static final TargetCorePlugin PLUGIN = new TargetCorePlugin();
	private TargetRegistry registry;

	public static TargetCorePlugin getDefault() {
		return PLUGIN;
	}

	public static String getUniqueIdentifier() {
		return "com.alrarix.tools.ide.target.core"; //$NON-NLS-1$
	}

	public synchronized TargetRegistry getTargetRegistry() {
		if (registry == null) {
			registry = new TargetRegistry();
		}
		return registry;
	}
}
