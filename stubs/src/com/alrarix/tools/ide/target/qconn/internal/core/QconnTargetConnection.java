/*
 * Stand-in for the maker's qconn target plug-in: the connection to a qconn target, made by its
 * configuration's connection thread. While connected, the system's CPU is that of the device.
 */
package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.core.model.SystemHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IStatus;

import stubs.Device;

public class QconnTargetConnection implements ITargetConnection, ITargetModel {
	private final QconnTargetConfiguration configuration;
	private final Map<String, String> system = new ConcurrentHashMap<String, String>();
	private QconnConnectionThread thread;

	public QconnTargetConnection(QconnTargetConfiguration configuration) {
		this.configuration = configuration;
	}

	public ITargetConfiguration getTargetConfiguration() {
		return configuration;
	}

	public synchronized boolean isConnected() {
		return thread != null && thread.getConnectionStatus().isOK();
	}

	public ITargetModel getTargetModel() {
		return this;
	}

	public ITargetConnection getConnection() {
		return this;
	}

	public Map<String, String> getSystem() {
		return system;
	}

	public synchronized IStatus getConnectionStatus() {
		return thread == null ? NOT_CONNECTED : thread.getConnectionStatus();
	}

	/** The connection thread, made when the target is first connected; null before. */
	public synchronized QconnConnectionThread getConnectionThread() {
		return thread;
	}

	synchronized void connect() {
		if (thread == null) {
			thread = configuration.createConnectionThread(this);
		}
		if (thread.connect().isOK()) {
			Device device = Device.find(configuration.getDescriptor().getQconnHostName());
			if (device != null && device.cpu != null) {
				system.put(SystemHelper.CPU, device.cpu);
			}
		}
		TargetCorePlugin.getDefault().getTargetRegistry().fireTargetChanged(this);
	}

	public synchronized void disconnect() {
		if (thread != null) {
			thread.disconnect();
			system.clear();
			TargetCorePlugin.getDefault().getTargetRegistry().fireTargetChanged(this);
		}
	}
}
