/*
 * Stand-in for the maker's SDK core: device passwords kept by hostname in the instance preferences.
 */
package com.alrarix.tools.bbt.core.targets.credentials;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PersistedTargetCredentialsProvider {
	private static Preferences store() {
		IEclipsePreferences root = InstanceScope.INSTANCE.getNode("com.alrarix.tools.bbt.core"); //$NON-NLS-1$
		return root.node("credentials"); //$NON-NLS-1$
	}

	public static ITargetCredentials getTargetCredentials(ITarget target, boolean prompt) {
		String password = getPersistedDevicePassword(target.getHostname(), false);
		return password == null ? null : new TargetCredentials(password);
	}

	public static void setCredentials(ITarget target, ITargetCredentials credentials, boolean persist) {
		store().put(target.getHostname(), credentials.getPassword());
		if (persist) {
			try {
				store().flush();
			} catch (BackingStoreException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static String getPersistedDevicePassword(String hostname, boolean resolve) {
		return hostname == null ? null : store().get(hostname, null);
	}
}
