/*
 * Stand-in for the maker's SDK core: a target's password.
 */
package com.alrarix.tools.bbt.core.targets.credentials;

import com.alrarix.tools.bbt.core.targets.ITargetCredentials;

public class TargetCredentials implements ITargetCredentials {
	private final String password;

	public TargetCredentials(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
