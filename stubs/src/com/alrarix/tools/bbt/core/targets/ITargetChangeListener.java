/*
 * Stand-in for the maker's SDK core: hears targets added, changed, removed and made active.
 */
package com.alrarix.tools.bbt.core.targets;

public interface ITargetChangeListener {
	void targetAdded(ITarget target);

	void targetChanged(ITarget target);

	void targetRemoved(ITarget target);

	void activeTargetChanged(ITarget activeTarget);
}
