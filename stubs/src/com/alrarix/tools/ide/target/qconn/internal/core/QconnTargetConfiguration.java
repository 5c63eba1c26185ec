/*
 * Stand-in for the maker's qconn target plug-in: a qconn target's configuration. Subclasses give
 * their own descriptor and connection thread.
 */
package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionDelegate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class QconnTargetConfiguration implements ITargetConfiguration {
	/** Connects a qconn target by running its connection thread. */
	private static final ITargetConnectionDelegate DELEGATE = new ITargetConnectionDelegate() {
		public void connect(ITargetConnection connection, IProgressMonitor monitor, int timeout, boolean force) throws CoreException {
			((QconnTargetConnection) connection).connect();
		}

		public IStatus getConnectionStatus(ITargetConnection connection) {
			return ((QconnTargetConnection) connection).getConnectionStatus();
		}
	};

	private QconnTargetDescriptor descriptor;

	public void init(IProject project) throws CoreException {
		descriptor = createDescriptor();
		descriptor.init(project);
	}

	protected QconnTargetDescriptor createDescriptor() {
		return new QconnTargetDescriptor();
	}

	protected QconnConnectionThread createConnectionThread(QconnTargetConnection connection) {
		return new QconnConnectionThread(connection);
	}

	public QconnTargetDescriptor getDescriptor() {
		return descriptor;
	}

	public IType getType() {
		return () -> DELEGATE;
	}
}
