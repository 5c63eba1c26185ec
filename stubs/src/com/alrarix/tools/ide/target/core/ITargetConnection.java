/*
 * Stand-in for the maker's target framework: the connection to one target.
 */
package com.alrarix.tools.ide.target.core;

import com.alrarix.tools.ide.target.core.model.ITargetModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public interface ITargetConnection {
	IStatus CONNECTION_LOST = new Status(IStatus.ERROR, TargetCorePlugin.getUniqueIdentifier(), "Connection lost"); //$NON-NLS-1$
	IStatus CONNECT_IN_PROGRESS = new Status(IStatus.INFO, TargetCorePlugin.getUniqueIdentifier(), "Connecting"); //$NON-NLS-1$
	IStatus NOT_CONNECTED = new Status(IStatus.INFO, TargetCorePlugin.getUniqueIdentifier(), "Not connected"); //$NON-NLS-1$

	ITargetConfiguration getTargetConfiguration();

	boolean isConnected();

	ITargetModel getTargetModel();
}
