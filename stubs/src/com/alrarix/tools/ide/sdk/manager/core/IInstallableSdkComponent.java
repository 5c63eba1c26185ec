/*
 * Stand-in for the maker's SDK manager: a component the SDK manager installs or removes.
 */
package com.alrarix.tools.ide.sdk.manager.core;

import com.alrarix.tools.utils.ExtendedVersion;

public interface IInstallableSdkComponent {
	enum ComponentType {
		RUNTIME, API_BASELINE, TOOL;

		public boolean isRuntime() {
			return this != TOOL;
		}

		public boolean isAPIBaseline() {
			return this == API_BASELINE;
		}
	}

	ComponentType getType();

	ExtendedVersion getVersion();

	/** A component as the SDK manager reports it. */
	record Component(ComponentType getType, ExtendedVersion getVersion) implements IInstallableSdkComponent {
	}
}
