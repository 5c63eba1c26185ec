package com.alrarix.tools.ide.bbt.target.core;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetCore;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * API to query BBT target core preferences
 *
 */
public class BBTTargetPreferences {
	public final static String BBTOS_TARGET_SSH_KEY_PREF = "BBTOS_TARGET_SSH_KEY_PREF"; //$NON-NLS-1$

	/**
	 * Controls whether to ignore API level mismatches between the SDK and
	 * device
	 */
	public static final String IGNORE_BASELINE_MISMATCH_KEY = "ignoreBaselineMismatch"; //$NON-NLS-1$
	public static final boolean IGNORE_BASELINE_MISMATCH_DEFAULT = false;

	/**
	 * Controls whether to debug despite symbol data mismatches between the SDK and
	 * device
	 */
	public static final String DEBUG_WITH_SYMBOLS_MISMATCH_KEY = "debugWithSymbolsMismatch"; //$NON-NLS-1$
	public static final boolean DEBUG_WITH_SYMBOLS_MISMATCH_DEFAULT = false;

	/**
	 * Shared across all callers because every accessor is static; ListenerList ignores a second
	 * add of an identical listener.
	 */
	private static final ListenerList listeners = new ListenerList();
	
	/**
	 * Adds a listener for BBT target preference changes. Has no effect if an identical listener is already registered.
	 * 
	 * @param listener the listener to add
	 */
	public static void addListener(IBBTTargetPreferenceListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes a listener for BBT target preference changes.
	 * 
	 * @param listener the listener to remove
	 */
	public static void removeListener(IBBTTargetPreferenceListener listener) {
		listeners.remove(listener);
	}
	
	private static void notifyListeners(BBTTargetPreferenceChangeEvent event) {
		// A snapshot array is iterated, so a listener that adds or removes listeners during
		// notification does not disturb this loop.
		Object[] listeners = BBTTargetPreferences.listeners.getListeners();
		for (Object listener : listeners) {
			((IBBTTargetPreferenceListener)listener).preferenceChanged(event);
		}
	}

	public static String getDefaultSSHKeyPath() {
		// Returns null when no native SDK is registered, and getSSHKeyPath then falls back to null
		// too.
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, null);
		if (sdk != null) {
			return sdk.getBarSigner().getHostConfig().getLocalAppDir().append("bbt_id_rsa").toOSString(); //$NON-NLS-1$
		}
		return null;
	}

	public static boolean isIgnoreAPILevelMismatch() {
		IEclipsePreferences preferenceStore = BBTTargetCore.getDefault().getPreferenceStore();
		return preferenceStore.getBoolean(IGNORE_BASELINE_MISMATCH_KEY, IGNORE_BASELINE_MISMATCH_DEFAULT);
	}

	/**
	 * The parameter is stored as the ignore flag itself: true means mismatches are ignored.
	 */
	public static void setIgnoreAPILevelMismatch(boolean ignoreMismatch) {
		IEclipsePreferences preferenceStore = BBTTargetCore.getDefault().getPreferenceStore();
		preferenceStore.putBoolean(IGNORE_BASELINE_MISMATCH_KEY, ignoreMismatch);
		try {
			// A failed flush is only logged; the in-memory value stays set and listeners are still
			// notified.
			preferenceStore.flush();
		} catch (BackingStoreException e) {
			BBTTargetCore.error(e);
		}
		notifyListeners(new BBTTargetPreferenceChangeEvent(IGNORE_BASELINE_MISMATCH_KEY));
	}

	public static boolean getIgnoreAPILevelMismatchDefault() {
		return IGNORE_BASELINE_MISMATCH_DEFAULT;
	}

	public static boolean isDebugWithSymbolsMismatch() {
		IEclipsePreferences preferenceStore = BBTTargetCore.getDefault().getPreferenceStore();
		return preferenceStore.getBoolean(DEBUG_WITH_SYMBOLS_MISMATCH_KEY, DEBUG_WITH_SYMBOLS_MISMATCH_DEFAULT);
	}

	/**
	 * As with the API level flag, true means debugging proceeds despite a symbol mismatch.
	 */
	public static void setDebugWithSymbolsMismatch(boolean debugWithMismatch) {
		IEclipsePreferences preferenceStore = BBTTargetCore.getDefault().getPreferenceStore();
		preferenceStore.putBoolean(DEBUG_WITH_SYMBOLS_MISMATCH_KEY, debugWithMismatch);
		try {
			preferenceStore.flush();
		} catch (BackingStoreException e) {
			BBTTargetCore.error(e);
		}
		notifyListeners(new BBTTargetPreferenceChangeEvent(DEBUG_WITH_SYMBOLS_MISMATCH_KEY));
	}

	public static boolean getDebugWithSymbolsMismatchDefault() {
		return DEBUG_WITH_SYMBOLS_MISMATCH_DEFAULT;
	}

	/**
	 * Only an absent key counts as default; an explicitly stored path equal to the default still
	 * returns false.
	 */
	static public boolean isUsingDefaultPath() {
		IEclipsePreferences preferenceStore = BBTTargetCore.getDefault().getPreferenceStore();
		String str = preferenceStore.get(BBTOS_TARGET_SSH_KEY_PREF, null);
		if (str == null)
			return true;
		return false;
	}

	/**
	 * Returns the path of the SSH key to use for certificate based authentication
	 * 
	 * @return the configured SSH key path, or the default one if none is set
	 */
	static public String getSSHKeyPath() {
		IEclipsePreferences preferenceStore = BBTTargetCore.getDefault().getPreferenceStore();
		// The default is computed on every call, so it follows whichever SDK is currently
		// registered.
		return preferenceStore.get(BBTOS_TARGET_SSH_KEY_PREF, getDefaultSSHKeyPath());
	}

	static public String getSSHPublicKeyPath() {
		// The public key sits beside the private key with ".pub" added, e.g. a path ending
		// "bbt_id_rsa" becomes "bbt_id_rsa.pub".
		return Path.fromOSString(getSSHKeyPath()).addFileExtension("pub").toOSString(); //$NON-NLS-1$
	}

	/**
	 * Passing null removes the override so the default path applies again. Unlike the boolean
	 * setters, no listeners are notified here.
	 */
	static public void setSSHKeyPath(String path) {
		IEclipsePreferences preferenceStore = BBTTargetCore.getDefault().getPreferenceStore();
		if (path == null) {
			preferenceStore.remove(BBTOS_TARGET_SSH_KEY_PREF);
		} else {			
			preferenceStore.put(BBTOS_TARGET_SSH_KEY_PREF, path);
		}
		try {
			preferenceStore.flush();
		} catch (BackingStoreException e) {
			BBTTargetCore.error(e);
		}
	}

}
