/*
 * Stand-in for the maker's qconn target plug-in: a qconn target kept in its project, whose store is
 * the project's preferences.
 */
package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;

import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class QconnTargetDescriptor {
	private static final QualifiedName HOSTNAME = new QualifiedName(QConnCorePlugin.PLUGIN_ID, IQconnTargetConfigurationConstants.HOSTNAME);
	private static final QualifiedName GUID = new QualifiedName(QConnCorePlugin.PLUGIN_ID, "guid"); //$NON-NLS-1$
	private IProject project;
	private Store store;

	public QconnTargetDescriptor init(IProject project) throws CoreException {
		this.project = project;
		store = new Store(new ProjectScope(project).getNode(QConnCorePlugin.PLUGIN_ID));
		if (getQconnGUID() == null) {
			store.setPersistentProperty(GUID, UUID.randomUUID().toString());
		}
		return this;
	}

	public IProject getProject() {
		return project;
	}

	public Store getStore() {
		return store;
	}

	public String getQconnHostName() {
		return store.getPersistentProperty(HOSTNAME);
	}

	public void setQconnHostName(String hostname) {
		store.setPersistentProperty(HOSTNAME, hostname);
	}

	public String getQconnGUID() {
		return store.getPersistentProperty(GUID);
	}

	public static class Store {
		private final IEclipsePreferences node;

		Store(IEclipsePreferences node) {
			this.node = node;
		}

		public String getPersistentProperty(QualifiedName name) {
			return node.get(name.toString(), null);
		}

		/** A null value removes the property. */
		public void setPersistentProperty(QualifiedName name, String value) {
			if (value == null) {
				node.remove(name.toString());
			} else {
				node.put(name.toString(), value);
			}
		}

		public void save() throws CoreException {
			try {
				node.flush();
			} catch (BackingStoreException e) {
				throw new CoreException(new Status(IStatus.ERROR, QConnCorePlugin.PLUGIN_ID, e.getMessage(), e));
			}
		}
	}
}
