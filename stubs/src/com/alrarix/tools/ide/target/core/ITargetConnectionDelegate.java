/*
 * Stand-in for the maker's target framework: connects targets of one type.
 */
package com.alrarix.tools.ide.target.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ITargetConnectionDelegate {
	void connect(ITargetConnection connection, IProgressMonitor monitor, int timeout, boolean force) throws CoreException;

	IStatus getConnectionStatus(ITargetConnection connection);
}
