/*
 * Stand-in for the SDK's deployment tool: lists the info of the attached stand-in device at a host,
 * for its password, as "key::value" lines.
 */
package com.alrarix.tools.bbt.core.deployment;

import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.internal.core.targets.credentials.ITargetCredentialsProviderRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

import stubs.Device;

public class BarDeployerTool {
	private static final String ID = "com.alrarix.tools.bbt.core"; //$NON-NLS-1$

	public enum DeploymentMethod { LIST_DEVICE_INFO }

	/** No one is asked anything here, so this changes nothing. */
	public void setInteractive(boolean interactive) {
	}

	public SDKToolResult deploy(ITarget target, DeploymentMethod method, IProgressMonitor monitor) {
		ITargetCredentials credentials = ITargetCredentialsProviderRegistry.INSTANCE.getCredentials(target, 0);
		return listDeviceInfo(target.getHostname(), credentials == null ? null : credentials.getPassword(), monitor);
	}

	/** No one is asked for a password here: the target's saved one is used. */
	public DeviceInfo getDeviceInfo(ITarget target, boolean prompt) throws CoreException {
		return parseDeviceInfoResult(deploy(target, DeploymentMethod.LIST_DEVICE_INFO, null));
	}

	public DeviceInfo getDeviceInfo(String host, String password, IProgressMonitor monitor) throws CoreException {
		return parseDeviceInfoResult(listDeviceInfo(host, password, monitor));
	}

	public static DeviceInfo parseDeviceInfoResult(SDKToolResult result) throws CoreException {
		if (!result.getStatus().isOK()) {
			throw new CoreException(result.getStatus());
		}
		Map<String, String> results = new LinkedHashMap<String, String>();
		for (String line : result.getOutput().split("\n")) { //$NON-NLS-1$
			int separator = line.indexOf("::"); //$NON-NLS-1$
			if (separator > 0) {
				results.put(line.substring(0, separator), line.substring(separator + 2));
			}
		}
		return new DeviceInfo(results);
	}

	private SDKToolResult listDeviceInfo(String host, String password, IProgressMonitor monitor) {
		IProgressMonitor progress = monitor == null ? new NullProgressMonitor() : monitor;
		progress.beginTask("Listing device info", 1); //$NON-NLS-1$
		try {
			Device device = Device.find(host);
			if (device == null) {
				return new SDKToolResult(new Status(IStatus.ERROR, ID, "Cannot connect to device at " + host), ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (!device.password.equals(password)) {
				return new SDKToolResult(new Status(IStatus.ERROR, ID, "Failed to authenticate with device " + host + ": wrong password"), ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return new SDKToolResult(Status.OK_STATUS, device.listInfo());
		} finally {
			progress.done();
		}
	}
}
