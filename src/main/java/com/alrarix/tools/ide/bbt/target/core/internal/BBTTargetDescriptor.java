/*
 * Stores a target's settings as string properties in the store from getStore, keyed by the
 * QualifiedName constants below. init registers a listener with the registry's provider that calls
 * refreshDevice whenever this target changes while connected, and removes itself when the target
 * is removed. refreshDevice asks the SDK's bar deployer for device info and copies it onto the
 * device obtained from the target provider. It then derives the connection type and persists the
 * device together with its PIN under the last-device key. getDevice later resolves the device back
 * from that persisted PIN, and getDescription builds a label from that device.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.targets.DevicePIN;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITarget2;
import com.alrarix.tools.bbt.core.targets.ITargetChangeListener;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.ITargetDevice;
import com.alrarix.tools.bbt.core.targets.ITargetProvider;
import com.alrarix.tools.bbt.core.targets.ITargetProvider2;
import com.alrarix.tools.bbt.core.targets.ITargetProviderRegistry;
import com.alrarix.tools.bbt.core.targets.TargetConnectionStatus;
import com.alrarix.tools.bbt.core.targets.TargetType;
import com.alrarix.tools.bbt.internal.core.targets.credentials.ITargetCredentialsProviderRegistry;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Extends the qconn target with BlackBerry Tablet device-specific settings.
 */
public class BBTTargetDescriptor extends QconnTargetDescriptor implements
		ITarget2 {
	/**
	 * Progress units for refreshDevice: the device-info query gets 7 of the 8 total units and
	 * persisting gets the remaining 1.
	 */
	private static int WORK_GET_DEVICE_INFO = 7;
	private static int WORK_PERSIST_DEVICE_INFO = 1;

	/**
	 * Cached device; getDevice replaces it when its PIN differs from the persisted last-device
	 * PIN, and refreshDevice overwrites it after a successful query.
	 */
	private BBTTargetDevice device;

	/**
	 * Keys for this target's settings in the store; every value is kept as a string and parsed by
	 * its getter.
	 */
	public static final QualifiedName BBT_TARGET_ROOT = new QualifiedName(
			"com.alrarix.tools.ide.target", "root"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifiedName BBT_TARGET_RTAS_SERVER = new QualifiedName(
			"com.alrarix.tools.ide.target", "rtasserver"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifiedName BBT_TARGET_RTAS_USER = new QualifiedName(
			"com.alrarix.tools.ide.target", "rtasuser"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifiedName BBT_TARGET_LAST_CONNECTED_DEVICE = new QualifiedName(
			"com.alrarix.tools.ide.target", "last-device"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifiedName BBT_TARGET_CONNECTION_TYPE = new QualifiedName(
			"com.alrarix.tools.ide.target", "conn-type"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifiedName BBT_TARGET_SIMULATOR_ID = new QualifiedName(
			"com.alrarix.tools.ide.target", "sim-id"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifiedName BBT_TARGET_SIMULATOR_PATH = new QualifiedName(
			"com.alrarix.tools.ide.target", "sim-path"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Value isRoot returns when no root property has ever been persisted.
	 */
	public static final boolean BBT_TARGET_ROOT_DEFAULT = false;
	public static final String BBT_TARGET_RTAS_SERVER_DEFAULT = "10.65.140.21"; //$NON-NLS-1$

	@Override
	public QconnTargetDescriptor init(IProject project) throws CoreException {
		// The listener below is added after the superclass init, so it can use this descriptor's
		// store when events arrive.
		QconnTargetDescriptor qtd = super.init(project);

		// Listen to target change events to refresh the device info whenever
		// this target changes while connected.

		ITargetProvider genericProvider = ITargetProviderRegistry.INSTANCE
				.getProvider();
		// Only an ITargetProvider2 accepts listeners; with any other provider, device info is
		// refreshed only by explicit refreshDevice calls.
		if (genericProvider instanceof ITargetProvider2) {
			((ITargetProvider2) genericProvider)
					.addTargetChangeListener(new ITargetChangeListener() {

						@Override
						public void targetRemoved(ITarget target) {
							// A removed target stops listening.
							if (target == BBTTargetDescriptor.this) {
								((ITargetProvider2) genericProvider).removeTargetChangeListener(this);
							}
						}

						@Override
						public void targetChanged(ITarget target) {
							// Identity comparison, so only events for this exact descriptor
							// instance trigger a refresh.
							if (target == BBTTargetDescriptor.this) {
								TargetConnectionStatus status = getConnectionStatus();
								if (status == TargetConnectionStatus.CONNECTED) {
									// Passing false means the query never asks the user for help;
									// refreshDevice throws IllegalStateException when the hostname
									// is null, and that would leave this listener.
									refreshDevice(false,
											new NullProgressMonitor());
								}
							}
						}

						@Override
						public void targetAdded(ITarget target) {
							// NOOP
						}

						@Override
						public void activeTargetChanged(ITarget activeTarget) {
							// NOOP
						}
					});
		}
		return qtd;
	}

	/**
	 * Persists whether this target is a root target.
	 */
	public void setRoot(boolean isRoot) {
		getStore().setPersistentProperty(BBT_TARGET_ROOT,
				Boolean.toString(isRoot));
	}

	/**
	 * See {@link #setRoot(boolean)}.
	 */
	public boolean isRoot() {
		String root = getStore().getPersistentProperty(BBT_TARGET_ROOT);
		// Boolean.valueOf yields true only for "true", ignoring case, so any other stored text
		// reads as not root.
		return (root == null) ? BBT_TARGET_ROOT_DEFAULT : Boolean
				.valueOf(root).booleanValue();
	}

	/**
	 * Sets the RTAS server for this target.
	 */
	public void setRTASServer(String rtasServer) {
		getStore().setPersistentProperty(BBT_TARGET_RTAS_SERVER, rtasServer);
	}

	/**
	 * See {@link #setRTASServer(String)}.
	 */
	public String getRTASServer() {
		return getStore().getPersistentProperty(BBT_TARGET_RTAS_SERVER);
	}

	/**
	 * Sets the client name to use with the RTAS server.
	 */
	public void setRTASUser(String rtasUser) {
		getStore().setPersistentProperty(BBT_TARGET_RTAS_USER, rtasUser);
	}

	/**
	 * See {@link #setRTASUser(String)}.
	 */
	public String getRTASUser() {
		return getStore().getPersistentProperty(BBT_TARGET_RTAS_USER);
	}

	/**
	 * Returns the port the RTAS server listens on.
	 */
	public int getRTASPort() {
		// Fixed value that is not read from the store.
		return 8000;
	}

	public ITargetCredentials getCredentials() {
		// Credentials come from the registry, looked up by this target and the argument 0.
		return ITargetCredentialsProviderRegistry.INSTANCE
				.getCredentials(this, 0);
	}

	/**
	 * Returns the human-readable target name that is presented to user.
	 */
	public String getName() {
		// getTargetConnection finds the connection by this name, so renaming the project changes
		// which connection is found.
		return getProject().getName();
	}

	/**
	 * Returns the target's hostname.
	 */
	@Override
	public String getHostname() {
		return getQconnHostName();
	}

	@Override
	public String getId() {
		return getQconnGUID();
	}

	@Override
	public TargetType getType() {
		TargetType type = TargetType.UNKNOWN;
		String cachedTypeName = getStore().getPersistentProperty(
				BBT_TARGET_CONNECTION_TYPE);
		if (cachedTypeName != null) {
			try {
				// valueOf needs the exact enum constant name that setType writes; an unknown name
				// is logged and UNKNOWN is returned.
				type = TargetType.valueOf(cachedTypeName);
			} catch (IllegalArgumentException e) {
				BBTTargetCore.error(e);
			}
		}
		return type;
	}

	public void setType(TargetType type) {
		// Stores the enum constant's name so that getType can parse it back with valueOf.
		getStore().setPersistentProperty(BBT_TARGET_CONNECTION_TYPE,
				type.name());
	}

	public String getSimulatorId() {
		return getStore().getPersistentProperty(BBT_TARGET_SIMULATOR_ID);
	}

	public void setSimulatorId(String id) {
		getStore().setPersistentProperty(BBT_TARGET_SIMULATOR_ID, id);
	}

	/**
	 * A path representing where to find the simulator folder for this
	 * particular target.
	 */
	public File getSimulatorPath() {
		// Stays null when no path has been persisted.
		File file = null;
		String pathString = getStore().getPersistentProperty(
				BBT_TARGET_SIMULATOR_PATH);
		if (pathString != null) {
			file = new File(pathString);
		}
		return file;
	}

	public void setSimulatorPath(File path) {
		getStore().setPersistentProperty(BBT_TARGET_SIMULATOR_PATH,
				path.getPath());
	}

	public TargetConnectionStatus getConnectionStatus() {
		TargetConnectionStatus status = TargetConnectionStatus.DISCONNECTED;
		ITargetConnection connection = getTargetConnection();
		// A missing connection counts as disconnected, just like a closed one.
		if (connection != null && connection.isConnected()) {
			status = TargetConnectionStatus.CONNECTED;
		}
		return status;
	}

	public void setHostname(String hostname) {
		setQconnHostName(hostname);
	}

	public ITargetDevice getDevice() {
		// pinStr is the prefixed hex form that refreshDevice writes under the last-device key.
		String pinStr = getStore().getPersistentProperty(
				BBT_TARGET_LAST_CONNECTED_DEVICE);
		// The provider is asked only when the cache is empty or holds another device; after
		// refreshDevice stores a new PIN, the next call fetches again.
		if (device == null
				|| !device.getDevicePIN().toPrefixedHexString().equals(pinStr)) {
			BBTTargetTargetProvider provider = getTargetProvider();
			// Without a provider or a persisted PIN, the cached device is returned as it is, which
			// may be null.
			if (provider != null && pinStr != null) {
				try {
					DevicePIN pin = DevicePIN.fromHexString(pinStr);
					device = provider.getTargetDevice(pin);
				} catch (DevicePIN.DevicePINFormatException e) {
					// On a malformed PIN the cached device is left unchanged.
					BBTTargetCore
							.error(new RuntimeException(
									"Unable to parse persisted PIN for target at " //$NON-NLS-1$
											+ getHostname()));
				}
			}
		}
		return device;
	}

	public String getDescription() {
		// Null is returned whenever a value needed on the chosen path is missing;
		// hardwareModelFull is checked first on every path, although only PRODUCTION uses it.
		String description = null;
		BBTTargetDevice device = (BBTTargetDevice) getDevice();
		if (device != null) {
			String hardwareModelFull = device.getHardwareModelFull();
			if (hardwareModelFull != null) {
				DeviceInfo.DeviceHardwareType hardwareType = device.getHardwareType();
				if (hardwareType != null) {
					switch (hardwareType) {
					case PRODUCTION:
						// Production labels depend on the stored connection type: USB shows the
						// PIN, WIFI shows the host name, and SIMULATOR or UNKNOWN gives no label.
						TargetType connectionType = getType();
						if (connectionType != null) {
							switch (connectionType) {
							case USB:
								description = hardwareModelFull + " with PIN " //$NON-NLS-1$
										+ device.getDevicePIN();
								break;
							case WIFI:
								description = hardwareModelFull + " on " //$NON-NLS-1$
										+ getQconnHostName();
								break;
							}
						}
						break;
					case DEVELOPMENT: {
						String hardwareModel = device.getHardwareModel();
						// Model and OS version are joined by string concatenation, so a missing
						// one appears as "null".
						description = "Development " + hardwareModel + " running " //$NON-NLS-1$//$NON-NLS-2$
								+ device.getOSVersion();
					}
						break;
					case SIMULATOR:
						// getOSVersion returns null when the version is missing or cannot be
						// parsed, and the simulator then gets no label.
						if (device.getOSVersion() != null) {
							description = device.getOSVersion().toString();
						}
						break;
					}
				}
			}
		}
		return description;
	}

	public void refreshDevice(boolean allowUserAssistance,
			IProgressMonitor progress) {
		// Fails fast, because isUsbTarget and the deployer both need a host.
		if (getHostname() == null) {
			throw new IllegalStateException("device with null host " + getName()); //$NON-NLS-1$
		}
		BBTTargetTargetProvider provider = getTargetProvider();
		// Without the expected provider nothing is queried or updated, not even the connection
		// type.
		if (provider == null) {
			progress.done();
			return;
		}

		progress.beginTask("Refresh device information", WORK_GET_DEVICE_INFO //$NON-NLS-1$
				+ WORK_PERSIST_DEVICE_INFO);
		boolean foundNewData = false;

		DeviceInfo deviceInfo = null;

		// Only query the target if it is connected or the user may be asked
		// for assistance.
		if (getConnectionStatus() == TargetConnectionStatus.CONNECTED
				|| allowUserAssistance) {
			// Interactive mode follows allowUserAssistance, so a disconnected target is queried
			// only when the user may be prompted.
			IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE
					.getSDK(BBTNativeSDK.KIND, null);
			BarDeployerTool deployer = sdk.getBarDeployer();
			deployer.setInteractive(allowUserAssistance);
			SDKToolResult infoResult = deployer.deploy(this,
					BarDeployerTool.DeploymentMethod.LIST_DEVICE_INFO,
					new SubProgressMonitor(progress, WORK_GET_DEVICE_INFO));
			// When the deploy status is not OK, deviceInfo stays null, nothing is logged, and
			// foundNewData stays false.
			if (infoResult.getStatus().isOK()) {

				try {
					deviceInfo = BarDeployerTool.parseDeviceInfoResult(infoResult);
				} catch (CoreException e) {
					BBTTargetCore.error(e);
				}
				if (deviceInfo != null) {
					DevicePIN pin = deviceInfo.getDevicePIN();
					if (pin != null) {
						Map<String, String> results = deviceInfo.getResults();

						// The provider supplies the device for this PIN; its properties are
						// overwritten with the values just read.
						device = provider.getTargetDevice(pin);
						device.setOSVersion(deviceInfo.getOsVersion());
						device.setHardwareModel(results.get("modelname")); //$NON-NLS-1$
						device.setHardwareModelFull(results
								.get("modelfullname")); //$NON-NLS-1$
						device.setHardwareFamily(results.get("modelfamily")); //$NON-NLS-1$
						device.setHardwareType(deviceInfo.getHardwareType());
						foundNewData = true;
					} else {
						BBTTargetCore.error("Unable to retrieve PIN for device at " //$NON-NLS-1$
								+ getHostname());
					}

				} else {
					// The error names the device by its stored name when one is known, otherwise
					// by the hostname.
					if (device != null && device.getDeviceName() != null) {
						BBTTargetCore.error("Failed to parse device info from " //$NON-NLS-1$
								+ device.getDeviceName());
					} else {
						BBTTargetCore.error("Failed to parse device info from " //$NON-NLS-1$
								+ getHostname());
					}
				}
			}
		} else {
			// A skipped query still reports its share, so the monitor reaches the total declared
			// in beginTask.
			progress.worked(WORK_GET_DEVICE_INFO);
		}

		// Determine the connection type from the device's hardware type or
		// its address
		if (device != null
				&& device.getHardwareType() != null
				&& device.getHardwareType().equals(
						DeviceInfo.DeviceHardwareType.SIMULATOR)) {
			// The type is recomputed on every call, even without new data, from the cached device;
			// a simulator hardware type takes precedence over the address check.
			setType(TargetType.SIMULATOR);
		} else {
			// A link-local host address is treated as USB; an unresolvable host counts as WIFI.
			if (isUsbTarget(this)) {
				setType(TargetType.USB);
			} else {
				setType(TargetType.WIFI);
			}
		}

		// Saving happens only after a successful query, so a failed refresh keeps the previous
		// last-device PIN and getDevice keeps returning the older device.
		if (foundNewData) {
			try {
				// Persist the device info
				device.save();

				// Remember the device we last connected to
				getStore().setPersistentProperty(
						BBT_TARGET_LAST_CONNECTED_DEVICE,
						device.getUniqueId().toPrefixedHexString());
				// device.save runs first in the same try block, so if it throws, the last-device
				// key is neither set nor saved.
				getStore().save();

			} catch (CoreException e) {
				BBTTargetCore.error(e);
			}
		}
		// The persistence share is reported on every path, whether or not anything was saved.
		progress.worked(WORK_PERSIST_DEVICE_INFO);
		progress.done();
	}

	private static boolean isUsbTarget(ITarget target) {
		boolean isLinkLocalAddress = false;
		try {

			// An IPv4 address in the link-local range gives true; a host that cannot be resolved
			// gives false.
			InetAddress hostAddress = InetAddress.getByName(target
					.getHostname());
			isLinkLocalAddress = hostAddress.isLinkLocalAddress();

		} catch (UnknownHostException e) {
			// NOOP
		}
		return isLinkLocalAddress;
	}

	public ITargetConnection getTargetConnection() {
		// Looks the connection up by project name, which getName returns.
		return TargetCorePlugin.getDefault().getTargetRegistry()
				.getConnectionByName(getName());
	}

	private BBTTargetTargetProvider getTargetProvider() {
		BBTTargetTargetProvider provider = null;
		ITargetProvider genericProvider = ITargetProviderRegistry.INSTANCE
				.getProvider();
		// Works only when the registry's provider is this plugin's provider; otherwise the
		// mismatch is logged and null is returned, which refreshDevice and getDevice both check.
		if (genericProvider instanceof BBTTargetTargetProvider) {
			provider = (BBTTargetTargetProvider) genericProvider;
		} else {
			BBTTargetCore
					.error(new RuntimeException(
							"Incorrect target provider " + genericProvider)); //$NON-NLS-1$
		}
		return provider;
	}

}
