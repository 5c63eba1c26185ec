/*
 * Stand-in for the maker's SDK core: a device whose properties persist in the instance preferences,
 * under its unique id.
 */
package com.alrarix.tools.bbt.core.targets;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public abstract class AbstractTargetDevice implements ITargetDevice {
	private final Map<String, String> properties = new HashMap<String, String>();

	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public void load() throws CoreException {
		try {
			Preferences node = node();
			for (String key : node.keys()) {
				properties.put(key, node.get(key, null));
			}
		} catch (BackingStoreException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	public void save() throws CoreException {
		try {
			Preferences node = node();
			node.clear();
			properties.forEach(node::put);
			node.flush();
		} catch (BackingStoreException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	private Preferences node() {
		return InstanceScope.INSTANCE.getNode("com.alrarix.tools.bbt.core").node("devices").node(String.valueOf(getUniqueId())); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
