/*
 * Stand-in for the maker's SDK core: the target provider is the class that a plug-in contributes to
 * the extension point com.alrarix.tools.bbt.core.targetProviders.
 */
package com.alrarix.tools.bbt.core.targets;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public interface ITargetProviderRegistry {
	String EXTENSION_POINT = "com.alrarix.tools.bbt.core.targetProviders"; //$NON-NLS-1$

	ITargetProviderRegistry INSTANCE = new ITargetProviderRegistry() {
		private ITargetProvider provider;

		public synchronized ITargetProvider getProvider() {
			if (provider == null) {
				for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
					try {
						provider = (ITargetProvider) element.createExecutableExtension("class"); //$NON-NLS-1$
					} catch (CoreException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			return provider;
		}
	};

	ITargetProvider getProvider();
}
