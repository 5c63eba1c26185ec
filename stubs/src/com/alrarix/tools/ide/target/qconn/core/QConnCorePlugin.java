/*
 * Stand-in for the maker's qconn target plug-in: makes the configuration that a plug-in contributes
 * for a nature id to com.alrarix.tools.ide.target.qconn.configurations, or a plain qconn one.
 */
package com.alrarix.tools.ide.target.qconn.core;

import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfigurationWorkingCopy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class QConnCorePlugin {
	public static final String PLUGIN_ID = "com.alrarix.tools.ide.target.qconn"; //$NON-NLS-1$
	private static final QConnCorePlugin PLUGIN = new QConnCorePlugin();

	public static QConnCorePlugin getDefault() {
		return PLUGIN;
	}

	public QconnTargetConfigurationWorkingCopy createQconnTarget(IProject project, String natureId) throws CoreException {
		QconnTargetConfiguration configuration = null;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID + ".configurations")) { //$NON-NLS-1$
			if (natureId.equals(element.getAttribute("natureId"))) { //$NON-NLS-1$
				configuration = (QconnTargetConfiguration) element.createExecutableExtension("class"); //$NON-NLS-1$
			}
		}
		if (configuration == null) {
			configuration = new QconnTargetConfiguration();
		}
		configuration.init(project);
		return new QconnTargetConfigurationWorkingCopy(configuration);
	}
}
