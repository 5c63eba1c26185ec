/*
 * Stand-in for the maker's qconn target plug-in: the thread of a qconn connection. It sets up the
 * connection's requirements on connect, keeps them alive while connected, and disposes of them on
 * disconnect.
 */
package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class QconnConnectionThread extends Thread {
	/** Time between two keep-alives of a connected target. */
	public static long keepAliveMillis = 1000;

	protected volatile IStatus connectionStatus = ITargetConnection.NOT_CONNECTED;
	private boolean wasConnected;

	public QconnConnectionThread(QconnTargetConnection connection) {
		super("qconn connection"); //$NON-NLS-1$
		setDaemon(true);
	}

	protected IStatus initializeConnectionRequirements() {
		return Status.OK_STATUS;
	}

	protected void maintainConnectionRequirements() {
	}

	protected void disposeConnectionRequirements() {
	}

	protected boolean wasConnected() {
		return wasConnected;
	}

	public IStatus getConnectionStatus() {
		return connectionStatus;
	}

	IStatus connect() {
		IStatus status = initializeConnectionRequirements();
		connectionStatus = status;
		if (status.isOK()) {
			wasConnected = true;
			if (!isAlive()) {
				start();
			}
		}
		return status;
	}

	void disconnect() {
		disposeConnectionRequirements();
		connectionStatus = ITargetConnection.NOT_CONNECTED;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(keepAliveMillis);
				if (connectionStatus.isOK()) {
					maintainConnectionRequirements();
				}
			}
		} catch (InterruptedException e) {
			// the connection is gone
		}
	}
}
