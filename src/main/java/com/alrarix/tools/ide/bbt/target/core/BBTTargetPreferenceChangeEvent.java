package com.alrarix.tools.ide.bbt.target.core;

/**
 * Notification describing the change of a specific BBT target preference
 *
 */
public class BBTTargetPreferenceChangeEvent {
	/**
	 * The key is passed through as given; a null key is kept and returned unchanged by
	 * getPreferenceKey.
	 */
	private String preferenceKey;

	/**
	 * Creates a BBT target preference change notification.
	 * 
	 * @param key the BBT target preference key that has changed 
	 */
	public BBTTargetPreferenceChangeEvent(String key) {
		preferenceKey = key;
	}

	/**
	 * Returns the BBT target preference key that has changed.
	 * 
	 * @return The BBT target preference key that has changed
	 */
	public String getPreferenceKey() {
		return preferenceKey;
	}
}
