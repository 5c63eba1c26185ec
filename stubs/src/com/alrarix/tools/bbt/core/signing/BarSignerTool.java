/*
 * Stand-in for the SDK's signing tool: a signing key counts as registered when its file lies in the
 * SDK's local app dir, which is the setting bbt.sdk.appdir.
 */
package com.alrarix.tools.bbt.core.signing;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class BarSignerTool {
	public static final String SIGNING_KEY_FILE = "signing-key.p12"; //$NON-NLS-1$

	public HostConfig getHostConfig() {
		return HostConfig.INSTANCE;
	}

	public boolean isRIMKeyRegistered() {
		return getHostConfig().getLocalAppDir().append(SIGNING_KEY_FILE).toFile().isFile();
	}

	public static class HostConfig {
		public static final String APP_DIR_PROPERTY = "bbt.sdk.appdir"; //$NON-NLS-1$
		public static final HostConfig INSTANCE = new HostConfig();

		public IPath getLocalAppDir() {
			return new Path(System.getProperty(APP_DIR_PROPERTY, System.getProperty("user.home") + "/.bbt-sdk")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
