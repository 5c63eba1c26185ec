/*
 * Stand-in for the maker's SDK core: a target's credentials are its saved ones; no one is asked.
 */
package com.alrarix.tools.bbt.internal.core.targets.credentials;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.credentials.PersistedTargetCredentialsProvider;

public interface ITargetCredentialsProviderRegistry {
	ITargetCredentialsProviderRegistry INSTANCE = (target, flags) -> PersistedTargetCredentialsProvider.getTargetCredentials(target, false);

	ITargetCredentials getCredentials(ITarget target, int flags);
}
