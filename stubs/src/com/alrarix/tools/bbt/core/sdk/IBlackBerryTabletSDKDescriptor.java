/*
 * Stand-in for the maker's SDK core: the one installed SDK and its command-line tools.
 */
package com.alrarix.tools.bbt.core.sdk;

import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;

import org.eclipse.core.resources.IProject;

public interface IBlackBerryTabletSDKDescriptor {
	BarSignerTool getBarSigner();

	BarDeployerTool getBarDeployer();

	AbstractBarPackagerTool getBarPackager();

	interface IRegistry {
		/** Every kind and project is served by the one SDK. */
		IRegistry INSTANCE = new IRegistry() {
			private final IBlackBerryTabletSDKDescriptor sdk = new IBlackBerryTabletSDKDescriptor() {
				private final BarSignerTool signer = new BarSignerTool();
				private final BarDeployerTool deployer = new BarDeployerTool();
				private final AbstractBarPackagerTool packager = new AbstractBarPackagerTool() {
				};

				public BarSignerTool getBarSigner() {
					return signer;
				}

				public BarDeployerTool getBarDeployer() {
					return deployer;
				}

				public AbstractBarPackagerTool getBarPackager() {
					return packager;
				}
			};

			public IBlackBerryTabletSDKDescriptor getSDK(String kind, IProject project) {
				return sdk;
			}
		};

		IBlackBerryTabletSDKDescriptor getSDK(String kind, IProject project);
	}
}
