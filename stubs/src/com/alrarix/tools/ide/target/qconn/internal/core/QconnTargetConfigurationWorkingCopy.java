/*
 * Stand-in for the maker's qconn target plug-in: a configuration being made; its attributes go to
 * the descriptor's store, and saving it registers the target.
 */
package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;

public class QconnTargetConfigurationWorkingCopy {
	private final QconnTargetConfiguration configuration;

	public QconnTargetConfigurationWorkingCopy(QconnTargetConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setAttribute(String name, String value) {
		getDescriptor().getStore().setPersistentProperty(new QualifiedName(QConnCorePlugin.PLUGIN_ID, name), value);
	}

	public void setAttribute(String name, int value) {
		setAttribute(name, Integer.toString(value));
	}

	public QconnTargetDescriptor getDescriptor() {
		return configuration.getDescriptor();
	}

	public IStatus save() {
		try {
			getDescriptor().getStore().save();
		} catch (CoreException e) {
			return e.getStatus();
		}
		TargetCorePlugin.getDefault().getTargetRegistry().addTarget(getDescriptor().getProject().getName(),
				new QconnTargetConnection(configuration));
		return Status.OK_STATUS;
	}
}
