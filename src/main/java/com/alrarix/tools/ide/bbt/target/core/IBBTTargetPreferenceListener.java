package com.alrarix.tools.ide.bbt.target.core;

/**
 * Listener that will be notified of the change of a specific BBT target preference.
 *
 */
public interface IBBTTargetPreferenceListener {

	/**
	 * Notifies the client that a specific BBT target preference has changed.
	 * 
	 * @param event the change notification
	 */
	public void preferenceChanged(BBTTargetPreferenceChangeEvent event);

}
