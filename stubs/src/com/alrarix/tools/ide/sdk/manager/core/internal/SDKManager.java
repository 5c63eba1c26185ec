/*
 * Stand-in for the maker's SDK manager: its listeners, and the version match of runtimes and devices.
 */
package com.alrarix.tools.ide.sdk.manager.core.internal;

import com.alrarix.tools.ide.sdk.manager.core.ISDKManager;
import com.alrarix.tools.ide.sdk.manager.core.ISDKManagerListener;
import com.alrarix.tools.utils.ExtendedVersion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SDKManager implements ISDKManager {
	private final List<ISDKManagerListener> listeners = new CopyOnWriteArrayList<ISDKManagerListener>();

	public void addListener(ISDKManagerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ISDKManagerListener listener) {
		listeners.remove(listener);
	}

	public void fireEvent(ISDKManagerListener.Event event) {
		for (ISDKManagerListener listener : listeners) {
			listener.handleEvent(event);
		}
	}

	/** Versions match when every segment that both have is equal. */
	public static boolean doVersionsMatch(ExtendedVersion first, ExtendedVersion second) {
		List<ExtendedVersion.Segment> a = first.getSegments();
		List<ExtendedVersion.Segment> b = second.getSegments();
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			if (a.get(i).compareTo(b.get(i)) != 0) {
				return false;
			}
		}
		return true;
	}
}
