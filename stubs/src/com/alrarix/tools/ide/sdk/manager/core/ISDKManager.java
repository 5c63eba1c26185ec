/*
 * Stand-in for the maker's SDK manager: delivers install events to its listeners.
 */
package com.alrarix.tools.ide.sdk.manager.core;

import com.alrarix.tools.ide.sdk.manager.core.internal.SDKManager;

public interface ISDKManager {
	ISDKManager INSTANCE = new SDKManager();

	void addListener(ISDKManagerListener listener);

	void removeListener(ISDKManagerListener listener);

	/** Hands the event to every listener, as the manager does when an install ends. */
	void fireEvent(ISDKManagerListener.Event event);
}
