package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.credentials.TargetCredentials;

/**
 * Provides the RIMNET credentials that root targets present to their RTAS server. The password of
 * each RTAS user is kept in this plug-in's preference store.
 */
public class RIMNETCredentialsProvider {
	public static final RIMNETCredentialsProvider INSTANCE = new RIMNETCredentialsProvider();

	/**
	 * Prefix of the preference key holding an RTAS user's RIMNET password; the user name follows it.
	 */
	public static final String RIMNET_PASSWORD_PREF = "rimnetPassword."; //$NON-NLS-1$

	/**
	 * Returns the credentials of the target's RTAS user, or null when it has no user or no password
	 * is kept for it.
	 */
	public ITargetCredentials getTargetCredentials(BBTTargetDescriptor descriptor, boolean prompt) {
		String user = descriptor.getRTASUser();
		// Without an RTAS user there is no key to look up, so this returns null.
		if (user == null) {
			return null;
		}
		// The key is the prefix plus the user name, e.g. "rimnetPassword.rtas-user". The null
		// default keeps an absent password apart from an empty one.
		String password = BBTTargetCore.getDefault().getPreferenceStore().get(RIMNET_PASSWORD_PREF + user, null);
		return password == null ? null : new TargetCredentials(password);
	}
}
