/*
 * Stand-in for the maker's secure device connection: the credentials to use with each RTAS server.
 */
package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.RTASCredentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface IRTASCredentialsProviderRegistry {
	IRTASCredentialsProviderRegistry INSTANCE = new IRTASCredentialsProviderRegistry() {
		private final Map<IRTASSetting, RTASCredentials> credentials = new ConcurrentHashMap<IRTASSetting, RTASCredentials>();

		public void setCredentials(IRTASSetting setting, RTASCredentials rtasCredentials) {
			credentials.put(setting, rtasCredentials);
		}

		public RTASCredentials getCredentials(IRTASSetting setting) {
			return credentials.get(setting);
		}
	};

	void setCredentials(IRTASSetting setting, RTASCredentials credentials);

	RTASCredentials getCredentials(IRTASSetting setting);
}
