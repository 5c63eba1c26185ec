/*
 * Stand-in for the maker's target framework: the registry of target connections.
 */
package com.alrarix.tools.ide.target.core;

import com.alrarix.tools.ide.target.core.model.ITargetModel;

public interface ITargetRegistry {
	ITargetConnection[] getTargets();

	ITargetConnection getConnectionByName(String name);

	ITargetModel getTargetModelByName(String name);

	ITargetModel getActiveTarget();

	void setActiveTarget(ITargetModel target);

	void addRegistryListener(ITargetRegistryListener listener);

	void removeRegistryListener(ITargetRegistryListener listener);
}
