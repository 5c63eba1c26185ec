/*
 * Stand-in for the maker's target framework: hears the target registry's changes.
 */
package com.alrarix.tools.ide.target.core;

public interface ITargetRegistryListener {
	void targetAdded(ITargetConnection connection);

	void targetChanged(ITargetConnection connection);

	void targetRemoved(ITargetConnection connection);

	void activeTargetChanged(ITargetConnection connection);
}
