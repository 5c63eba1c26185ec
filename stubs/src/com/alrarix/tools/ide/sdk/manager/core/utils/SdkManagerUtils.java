/*
 * Stand-in for the maker's SDK manager: where an installed component's target files lie.
 */
package com.alrarix.tools.ide.sdk.manager.core.utils;

import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.ide.sdk.manager.core.IInstallableSdkComponent;

public class SdkManagerUtils {
	public static String getSdkTargetDir(IInstallableSdkComponent component) {
		return BarSignerTool.HostConfig.INSTANCE.getLocalAppDir().append("runtimes") //$NON-NLS-1$
				.append(component.getVersion().toString()).append("target").toOSString(); //$NON-NLS-1$
	}
}
