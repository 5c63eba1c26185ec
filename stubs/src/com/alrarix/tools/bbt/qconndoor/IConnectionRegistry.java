/*
 * Stand-in for the maker's secure device connection: links to the attached stand-in devices, which
 * check the password, take the SSH public key and, for root, the RTAS credentials. A pre-connect
 * holds its device until the link is made or the pre-connect is aborted.
 */
package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import stubs.Device;

public interface IConnectionRegistry {
	IConnectionRegistry INSTANCE = new IConnectionRegistry() {
		public boolean preConnect(ISecureTargetSetting setting, boolean force) {
			Device device = Device.find(setting.getHost());
			if (device != null) {
				device.preConnected = true;
			}
			return device != null;
		}

		public void abortPreConnect(ISecureTargetSetting setting) {
			Device device = Device.find(setting.getHost());
			if (device != null) {
				device.preConnected = false;
			}
		}

		public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshKey, boolean force,
				IRTASSetting rtasSetting) throws SecureTargetConnectionException {
			Device device = Device.find(setting.getHost());
			if (device == null) {
				throw new SecureTargetConnectionException("No device at " + setting.getHost()); //$NON-NLS-1$
			}
			return device.open(setting.getPassword(), sshKey,
					rtasSetting == null ? null : IRTASCredentialsProviderRegistry.INSTANCE.getCredentials(rtasSetting));
		}
	};

	boolean preConnect(ISecureTargetSetting setting, boolean force);

	void abortPreConnect(ISecureTargetSetting setting);

	ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshKey, boolean force,
			IRTASSetting rtasSetting) throws SecureTargetConnectionException;
}
