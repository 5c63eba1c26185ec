package com.alrarix.tools.ide.bbt.target.core.internal;

import com.google.common.collect.Lists;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.KeyPairRSA;
import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.ITargetDevice;
import com.alrarix.tools.bbt.core.targets.ITargetProvider;
import com.alrarix.tools.bbt.core.targets.ITargetProvider2;
import com.alrarix.tools.bbt.core.targets.ITargetProviderRegistry;
import com.alrarix.tools.bbt.core.targets.TargetType;
import com.alrarix.tools.bbt.core.targets.credentials.PersistedTargetCredentialsProvider;
import com.alrarix.tools.bbt.core.targets.credentials.TargetCredentials;
import com.alrarix.tools.bbt.core.targets.detection.DetectedTarget;
import com.alrarix.tools.bbt.core.targets.detection.async.IAsyncTargetDetector;
import com.alrarix.tools.bbt.core.targets.detection.async.IAsyncTargetDetectorRegistry;
import com.alrarix.tools.bbt.internal.core.targets.credentials.ITargetCredentialsProviderRegistry;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.core.IRuntimeDescriptor;
import com.alrarix.tools.ide.sdk.manager.core.internal.SDKManager;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionDelegate;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfigurationWorkingCopy;
import com.alrarix.tools.utils.ExtendedVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jsch.internal.core.JSchCorePlugin;
import org.eclipse.osgi.util.NLS;

/**
 * Utility class for use with BBT targets.
 */
public class BBTTargetUtil
{
	static final ExtendedVersion MIN_HEADLESS_DEBUG_VER = ExtendedVersion.parseString("10.3");
	static final ExtendedVersion MIN_TRUNK_HEADLESS_DEBUG_VER = ExtendedVersion.parseString("127.0.2.785");

	static final String MIN_TARG_VER_MSG = "For headless debugging, min target {0}version is {1} vs {2} found";
	private static final int MIN_KEY_SIZE = 4096;
	private static final int BBT_RUNTIMELIBS_VERSION_VARIANCE = 10;

	public static IStatus generateKeys(IPath keyPath, IProgressMonitor monitor)
	{
		monitor.beginTask("Generating SSH key", 22);

		FileOutputStream out = null;

		try
		{
			monitor.subTask("Generating Key Pair");
			// Key generation takes most of the work (20 of 22 units); the two file writes take one
			// unit each.
			final KeyPair keyPair = KeyPair.genKeyPair(JSchCorePlugin.getPlugin().getJSch(), KeyPair.RSA, MIN_KEY_SIZE);
			monitor.worked(20);

			monitor.subTask("Saving Public Key");
			// The public key is written first, to the key path plus ".pub", and left readable by
			// group and others.
			final File publicKeyFile = keyPath.addFileExtension("pub").toFile(); //$NON-NLS-1$
			out = new FileOutputStream(publicKeyFile);
			// An empty comment string is written into the public key line.
			keyPair.writePublicKey(out, ""); //$NON-NLS-1$
			// Each stream is closed right after writing so the permissions below apply to a
			// complete file; "out" is reused for the second file.
			out.close();

			setFilePermissions(publicKeyFile, //
			                   new int[]
			                   {
			                      EFS.ATTRIBUTE_OWNER_READ, //
			                      EFS.ATTRIBUTE_OWNER_WRITE, //
			                      EFS.ATTRIBUTE_GROUP_READ, //
			                      EFS.ATTRIBUTE_OTHER_READ //
			                   }, //
			                   monitor);

			monitor.worked(1);

			monitor.subTask("Saving Private Key");
			// The private key goes to the bare key path and is restricted to owner read and write
			// only.
			final File privateKeyFile = keyPath.toFile();
			out = new FileOutputStream(privateKeyFile);
			keyPair.writePrivateKey(out);
			out.close();

			setFilePermissions(privateKeyFile, //
			                   new int[]
			                   {
			                      EFS.ATTRIBUTE_OWNER_READ, //
			                      EFS.ATTRIBUTE_OWNER_WRITE //
			                   }, //
			                   monitor);

			monitor.worked(1);
			// monitor.done() is only reached on success; the error path returns without calling
			// it.
			monitor.done();
		}
		catch(final Exception e)
		{
			try
			{
				if(out != null)
				{
					out.close();
				}
			}
			catch(final IOException e1)
			{
				// ignore
			}
			BlackBerryTabletCorePlugin.error(e);
			return new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", "Unable to generate SSH key", e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	/**
	 * Sets the specified permissions on the specified file.
	 * 
	 * @param file
	 *           The file whose permissions are to be changed.
	 * @param set
	 *           The EFS permissions to add to the file.
	 * @param monitor
	 *           The IProgressMonitor to use to do the work.
	 * @throws CoreException
	 *            Thrown if there is a problem when modifying the file's permissions.
	 */
	public static void setFilePermissions(final File file, //
	                                      final int[] set, //
	                                      final IProgressMonitor monitor)
	   throws CoreException
	{
		// All permission bits are written explicitly, not just the requested ones.
		final Set<Integer> unset = new HashSet<Integer>(Arrays.asList(new Integer[]
		{
		   EFS.ATTRIBUTE_OWNER_WRITE, //
		   EFS.ATTRIBUTE_OWNER_READ, //
		   EFS.ATTRIBUTE_OWNER_EXECUTE, //
		   EFS.ATTRIBUTE_OTHER_EXECUTE, //
		   EFS.ATTRIBUTE_OTHER_READ, //
		   EFS.ATTRIBUTE_OTHER_WRITE, //
		   EFS.ATTRIBUTE_GROUP_EXECUTE, //
		   EFS.ATTRIBUTE_GROUP_READ, //
		   EFS.ATTRIBUTE_GROUP_WRITE, //
		}));

		final IFileStore fileStore = EFS.getLocalFileSystem().fromLocalFile(file);
		final IFileInfo fileInfo = fileStore.fetchInfo();

		// first set the bits we do want set
		for(final int attribute : set)
		{
			fileInfo.setAttribute(attribute, true);
			unset.remove(attribute);
		}

		// now unset any bits to make sure we don't leave any hanging about
		for(final int attribute : unset)
		{
			fileInfo.setAttribute(attribute, false);
		}

		// Attributes are written in one call only after all bits are decided, so the file never
		// holds a partial mask set by this method.
		fileStore.putInfo(fileInfo, EFS.SET_ATTRIBUTES, monitor);
	}

	public static IStatus isKeyValid(String keyLocation)
	{
		// The private key path must exist before the matching ".pub" file is looked up next to it.
		if(!new File(keyLocation).exists())
		{
			return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID,
			                  "The key you have provided does not exist."); //$NON-NLS-1$
		}

		final String publicKeyLocation = org.eclipse.core.runtime.Path.fromOSString(keyLocation).addFileExtension("pub") //$NON-NLS-1$
		      .toOSString();

		// A private key alone is not enough; the public key must sit beside it with the ".pub"
		// extension, as generateKeys writes it.
		if(!new File(publicKeyLocation).exists())
		{
			return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID,
			                  "The key you have provided does not have a corresponding public key."); //$NON-NLS-1$
		}

		try
		{
			final KeyPair keyPair = KeyPair.load(JSchCorePlugin.getPlugin().getJSch(), keyLocation, publicKeyLocation);

			// Both checks are needed: the key type must report RSA and the object must be a
			// KeyPairRSA, because the cast below relies on it.
			if(KeyPair.RSA != keyPair.getKeyType() || //
				!(keyPair instanceof KeyPairRSA))
			{
				return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID,
					"The provided key is not of type RSA."); //$NON-NLS-1$
			}

			final KeyPairRSA keyPairRSA = (KeyPairRSA)keyPair;
			// Estimate the key length in bits from the size of the public key blob.
			final int calculatedKeySize = (keyPairRSA.getPublicKeyBlob().length - 20) * 8;

			// Keys whose estimated size falls below 4096 bits are rejected even if they load
			// cleanly, matching the size generateKeys produces.
			if(MIN_KEY_SIZE > calculatedKeySize)
			{
				return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID,
					NLS.bind("The provided key does not meet the minimum key length of {0}-bits.", MIN_KEY_SIZE)); //$NON-NLS-1$
			}
		}
		catch(final JSchException e)
		{
			return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID,
			                  "The key you have provided is not a valid key,"); //$NON-NLS-1$
		}

		return Status.OK_STATUS;
	}

	/**
	 * Get architecture for this target.
	 * 
	 * @param targetDescriptor
	 *           the target descriptor to read
	 * @return the architecture enumeration or null
	 */
	public static IRuntimeDescriptor.Arch getDeviceArch(final BBTTargetDescriptor targetDescriptor)
	{
		IRuntimeDescriptor.Arch arch = null;

		ITargetDevice device = targetDescriptor.getDevice();
		if(device == null)
		{
			// When no device is cached, a refresh is attempted once; if it still yields no
			// BBTTargetDevice the result stays null.
			targetDescriptor.refreshDevice(false, new NullProgressMonitor());
			device = targetDescriptor.getDevice();
		}

		if(device instanceof BBTTargetDevice)
		{
			// Simulators run on X86 and every other hardware type is treated as ARMLE.
			arch = ((BBTTargetDevice)device).getHardwareType() == DeviceInfo.DeviceHardwareType.SIMULATOR ? //
			   IRuntimeDescriptor.Arch.X86 : IRuntimeDescriptor.Arch.ARMLE;
		}
		return arch;
	}

	public static ExtendedVersion getDeviceVersion(final BBTTargetDescriptor targetDescriptor)
	{
		ExtendedVersion version = null;

		ITargetDevice device = targetDescriptor.getDevice();
		if(device == null)
		{
			// Same lazy refresh as getDeviceArch; a null device or a non-BBT device gives a null
			// version.
			targetDescriptor.refreshDevice(false, new NullProgressMonitor());
			device = targetDescriptor.getDevice();
		}

		if(device instanceof BBTTargetDevice)
		{
			version = ExtendedVersion.parseVersion(((BBTTargetDevice)device).getOSVersion());
		}
		return version;
	}

	/**
	 * Look for an existing Runtime matching the version and architecture of the specified target.
	 * 
	 * @param targetDescriptor
	 *           the target to check
	 * @return whether a matching runtime exists
	 */
	public static boolean hasMatchingRuntime(final BBTTargetDescriptor targetDescriptor)
	{
		final IRuntimeDescriptor.Arch arch = getDeviceArch(targetDescriptor);
		final IRuntimeDescriptor runtimeDescriptor = getMatchingRuntime(targetDescriptor, arch);
		// A runtime matches when its architecture is ALL or equals the device's; a null device
		// architecture only matches an ALL runtime.
		if(runtimeDescriptor != null && (//
		   runtimeDescriptor.getArch().equals(IRuntimeDescriptor.Arch.ALL) || //
		   runtimeDescriptor.getArch().equals(arch)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Look for existing Runtime matching the version and architecture of the specified target.
	 * 
	 * @param targetDescriptor
	 *           the target to check
	 * @param arch
	 *           the architecture of the target's device
	 * @return the matched descriptor or null
	 */
	private static IRuntimeDescriptor getMatchingRuntime(final BBTTargetDescriptor targetDescriptor, final IRuntimeDescriptor.Arch arch)
	{
		final ExtendedVersion deviceVersion = getDeviceVersion(targetDescriptor);
		if(deviceVersion == null)
		{
			return null;
		}

		IRuntimeDescriptor runtimeDescriptor = null;

		// check version and architecture
		for(final IRuntimeDescriptor desc : IRuntimeDescriptor.IRuntimeRegistry.INSTANCE.getRuntimes())
		{
			if(SDKManager.doVersionsMatch(desc.getVersion(), deviceVersion) && //
			   (desc.getArch().equals(IRuntimeDescriptor.Arch.ALL) || desc.getArch().equals(arch)))
			{
				runtimeDescriptor = desc;
				break;
			}
		}
		return runtimeDescriptor;
	}

	/**
	 * @param hostname
	 *           The IP address or FQDN of the device.
	 * @param password
	 *           The password of the device.
	 * @param monitor
	 *           The IProgressMonitor to use to do the work.
	 * @return A String with the resolved hostname.
	 * @throws CoreException
	 *            Thrown if there is an error during the resolution.
	 * @throws UnknownHostException
	 *            Thrown if the hostname cannot be resolved.
	 */
	public static String resolveTargetHostAndCheck(final String hostname, final String password, final IProgressMonitor monitor)
	   throws CoreException, UnknownHostException
	{
		monitor.beginTask("Validating device settings", 100);

		String resolvedHostname;
		try
		{
			// The progress is split evenly between name resolution and the device info query.
			resolvedHostname = resolveTargetHost(hostname, new SubProgressMonitor(monitor, 50));

			// The device info is fetched only to prove the host and password work; the result is
			// discarded and the original hostname, not the resolved one, is used.
			getDeviceInfo(hostname, password, new SubProgressMonitor(monitor, 50));
		}

		finally
		{
			monitor.done();
		}
		return resolvedHostname;
	}

	public static DeviceInfo getDeviceInfo(final String hostname, final String password, final IProgressMonitor monitor)
	   throws CoreException
	{
		monitor.beginTask("Getting device info", 100);

		DeviceInfo result;
		try
		{
			// Null arguments ask the registry for its default SDK.
			final IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, null);

			final BarDeployerTool barDeployer = sdk.getBarDeployer();

			result = barDeployer.getDeviceInfo(hostname, password, new SubProgressMonitor(monitor, 50));
		}
		finally
		{
			monitor.done();
		}
		return result;
	}

	/**
	 * @param hostname
	 *           The IP address or FQDN of the device.
	 * @param monitor
	 *           The IProgressMonitor to use to do the work.
	 * @return A String with the resolved hostname.
	 * @throws UnknownHostException
	 *            Thrown if there is an error during the resolution.
	 */
	public static String resolveTargetHost(final String hostname, final IProgressMonitor monitor)
	   throws UnknownHostException
	{
		String resolvedHostname = hostname;
		monitor.beginTask("Resolving ip address", 50);

		try
		{
			monitor.subTask("Testing connection...");

			// An unresolvable name throws UnknownHostException before any progress is reported.
			final InetAddress[] allIp = InetAddress.getAllByName(hostname);

			monitor.worked(10);

			monitor.subTask("Reverse lookup...");

			// Only the first address returned is reverse-looked-up; if that lookup fails,
			// getHostName returns the address text itself.
			resolvedHostname = allIp[0].getHostName();

			monitor.worked(40);
		}
		finally
		{
			monitor.done();
		}
		return resolvedHostname;
	}

	private static BBTTargetDescriptor createTargetUnsafe(final String name, //
	                                                      final String hostname, //
	                                                      final String password, //
	                                                      final ITargetProvider2.ITargetRunnable additionalActions, //
	                                                      final IProgressMonitor monitor)
	   throws CoreException
	{
		monitor.beginTask(NLS.bind("Creating device {0} ({1})", name, hostname), 100);

		// "done" is set only after a successful save, so any exception or failed save deletes the
		// project made here in the finally block.
		boolean done = false;

		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		final boolean existed = project.exists();

		try
		{
			// An existing project of the same name is reused, and kept if creation fails later.
			if(!existed)
			{
				project.create(new SubProgressMonitor(monitor, 50));
			}

			if(!project.isOpen())
			{
				project.open(new SubProgressMonitor(monitor, 10));
			}

			final QconnTargetConfigurationWorkingCopy config = //
			   createTargetConfiguration(project, //
			                             hostname, //
			                             password, //
			                             new SubProgressMonitor(monitor, 40));

			final IStatus status = config.save();
			if(!status.isOK())
			{
				throw new CoreException(status);
			}

			// The extra actions run before "done" is set, so a failing action deletes the project too.
			if(additionalActions != null)
			{
				additionalActions.run((BBTTargetDescriptor)config.getDescriptor());
			}

			done = true;

			return (BBTTargetDescriptor)config.getDescriptor();
		}
		finally
		{
			if(!done && !existed)
			{
				try
				{
					// Deleting removes content too; a failure to delete is swallowed so the
					// original exception is the one that escapes.
					project.delete(true, true, null);
				}
				catch(final CoreException e)
				{
					// Do nothing
				}
			}

			monitor.done();
		}
	}

	private static QconnTargetConfigurationWorkingCopy createTargetConfiguration(final IProject project,//
	                                                                             final String hostname, //
	                                                                             final String password, //
	                                                                             final IProgressMonitor monitor)
	   throws CoreException
	{
		final QconnTargetConfigurationWorkingCopy config = QConnCorePlugin.getDefault().createQconnTarget(project, BBTTargetCore.BBT_TARGET_NATURE_ID);

		config.setAttribute(IQconnTargetConfigurationConstants.HOSTNAME, hostname);
		// Every new target is configured for port 8000 with "/var/tmp" as its temporary directory.
		config.setAttribute(IQconnTargetConfigurationConstants.PORT, 8000);
		config.setAttribute(IQconnTargetConfigurationConstants.TARGET_TMPDIR, "/var/tmp"); //$NON-NLS-1$

		ITargetCredentials credentials = null;

		// Persist the password for this target if one was given
		if(password != null)
		{
			credentials = new TargetCredentials(password);
			PersistedTargetCredentialsProvider.setCredentials((BBTTargetDescriptor)config.getDescriptor(), //
			                                                  credentials, //
			                                                  true);
		}

		final String path = BBTTargetPreferences.getSSHKeyPath();

		// A missing key file at the configured path triggers key generation; its returned status
		// is ignored.
		if(path != null && !new File(path).exists())
		{
			generateKeys(org.eclipse.core.runtime.Path.fromOSString(path),
			             monitor);
		}

		return config;
	}

	public static ITarget createTarget(final String name, //
	                                   final String hostname, //
	                                   final String password, //
	                                   final ITargetProvider2.ITargetRunnable additionalActions, //
	                                   final IProgressMonitor monitor)
	   throws CoreException
	{

		// A one-element array lets the anonymous runnable hand the created target back out.
		final ITarget[] targetDescriptor = new ITarget[1];

		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IWorkspaceRunnable runnable = new IWorkspaceRunnable()
		{
			@Override
			public void run(final IProgressMonitor monitor)
			   throws CoreException
			{
				targetDescriptor[0] = createTargetUnsafe(name, hostname, password, additionalActions, monitor);
			}
		};
		// Running inside the workspace with the root as the scheduling rule makes project creation
		// and the extra actions one atomic workspace operation.
		workspace.run(runnable, workspace.getRoot(), 0, monitor);
		return targetDescriptor[0];
	}

	public static void createInitialDevice(final IProgressMonitor monitor)
	{
		//Ensure we have an RIM key registered, otherwise do nothing
		final IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, null);

		final BarSignerTool barSigner = sdk.getBarSigner();

		// Without a registered signing key nothing is created.
		if(!barSigner.isRIMKeyRegistered())
		{
			return;
		}

		//If we have USB devices already defined, do nothing
		final ITargetProvider provider = ITargetProviderRegistry.INSTANCE.getProvider();
		final List<ITarget> targets = Lists.newArrayList();
		provider.getTargets(targets, new NullProgressMonitor());

		for(final ITarget target : targets)
		{
			// Any existing USB target stops initial detection, so at most one initial USB device
			// is added.
			if(target.getType() == TargetType.USB)
			{
				return;
			}
		}

		// The callback gets the known targets so it can skip devices that are already defined.
		final InitialDeviceDetectionCallback targetDetectedCallback = new InitialDeviceDetectionCallback(targets);

		//Search for and create USB target
		final IAsyncTargetDetectorRegistry registry = IAsyncTargetDetectorRegistry.INSTANCE;
		registry.detectTargets(targetDetectedCallback, //
		                       Collections.singleton(TargetType.USB), //
		                       new NullProgressMonitor());
	}

	private static final class InitialDeviceDetectionCallback implements IAsyncTargetDetector.IAsyncTargetDetectorListener
	{
		private boolean createdTarget;
		private final List<ITarget> targets;
		private String defaultDevice;
		private String defaultDeviceIp;

		private InitialDeviceDetectionCallback(final List<ITarget> targets)
		{
			this.targets = targets;
			createdTarget = false;
		}

		@Override
		public synchronized void update(final Collection<DetectedTarget> detectedTargets)
		{
			// Once one target is created, later updates are ignored.
			if(createdTarget)
			{
				return;
			}

			//If device is already defined in targets, skip it

			detected:
			for(final DetectedTarget detectedTarget : detectedTargets)
			{
				try
				{
					final String ip = detectedTarget.getIP();
					final String resolvedHostname = BBTTargetUtil.resolveTargetHost(ip, new NullProgressMonitor());

					for(final ITarget target : targets)
					{
						final String hostname = target.getHostname();
						// A detected device counts as known if either its resolved name or its raw
						// IP equals a target's hostname.
						if(resolvedHostname.equals(hostname) ||
						   ip.equals(hostname))
						{
							continue detected;
						}
					}

					// A device with a persisted password is created at once with that password.
					final String password = PersistedTargetCredentialsProvider.getPersistedDevicePassword(resolvedHostname, true);
					if(password != null)
					{
						final String deviceName = createDeviceName(resolvedHostname, ip);

						BBTTargetUtil.createTarget(deviceName, //
						                           resolvedHostname, //
						                           password, //
						                           null, //
						                           new NullProgressMonitor());
						createdTarget = true;
						break;
					}
					else
					{
						//Device has no persisted password; remember the first USB device
						if(ip.startsWith("169.254.0.")) //$NON-NLS-1$
						{
							if(defaultDevice == null)
							{
								defaultDevice = resolvedHostname;
								defaultDeviceIp = ip;
							}
						}
					}
				}
				catch(final UnknownHostException e)
				{
					// ignore
				}
				catch(final CoreException e)
				{
					BBTTargetCore.error(e);
				}
			}
		}

		@Override
		public void error(final IStatus status)
		{
			BBTTargetCore.log(status);
		}

		@Override
		public synchronized void done()
		{
			// When detection ends without creating a target, the remembered USB device is created
			// without a password.
			if(!createdTarget)
			{
				if(defaultDevice != null)
				{
					try
					{
						BBTTargetUtil.createTarget(createDeviceName(defaultDevice, defaultDeviceIp), //
						                           defaultDevice, //
						                           null, //
						                           null, //
						                           new NullProgressMonitor());
					}
					catch(final CoreException e)
					{
						BBTTargetCore.error(e);
					}
				}
			}
		}
	}

	/**
	 * @param hostName
	 *           The hostname of the target
	 * @param targetIP
	 *           The IP address of the target, or null to use the hostname
	 * @return A user-friendly device name. Used when creating a new target.
	 */
	public static String createDeviceName(final String hostName, String targetIP)
	{
		String name = hostName;
		if(hostName == null || hostName.length() == 0)
		{
			// An empty or null hostname is rejected because its first character is read below.
			throw new IllegalArgumentException();
		}

		if(targetIP == null){
			targetIP = hostName;
		}
		
		if(hostName.equals(targetIP) && Character.isDigit(name.charAt(0)))
		{
			final String usbPrefix = "169.254.0."; //$NON-NLS-1$
			if(targetIP.startsWith(usbPrefix))
			{
				name = "usb_" + targetIP.substring(usbPrefix.length()); //$NON-NLS-1$
			}
		}
		else
		{
			// Otherwise only the first label is kept, so "dev.example.com" becomes "dev"; a name
			// starting with a dot is left whole.
			final int dot = name.indexOf('.');
			if(dot > 0)
			{
				name = name.substring(0, dot);
			}
		}
		return name;
	}

	/**
	 * Connect to the target. Check return status on connect.
	 * 
	 * @param conn
	 *           the target connection
	 * @param monitor
	 *           the progress monitor
	 * @throws CoreException
	 *            on connect failure
	 */
	public static void connectToTarget(final ITargetConnection conn, //
	                                   final IProgressMonitor monitor)
	   throws CoreException
	{
		final BBTTargetDescriptor target = getBBTTargetDescriptor(conn);

		connectToTarget(target, monitor);
	}

	/**
	 * Connect to the target. Check return status on connect.
	 * 
	 * @param target
	 *           the target descriptor
	 * @param monitor
	 *           the progress monitor
	 * @throws CoreException
	 *            on connect failure
	 */
	public static void connectToTarget(final BBTTargetDescriptor target, //
	                                   final IProgressMonitor monitor)
	   throws CoreException
	{
		connectToTarget(target, monitor, false);
	}

	/**
	 * Connect to the target. Check return status on connect.
	 * 
	 * @param target
	 *           the target descriptor
	 * @param monitor
	 *           the progress monitor
	 * @param prompt
	 *           whether to prompt and retry when the connection status has code 3
	 * @throws CoreException
	 *            on connect failure
	 */
	public static void connectToTarget(final BBTTargetDescriptor target, //
	                                   final IProgressMonitor monitor,//
	                                   final boolean prompt)
	   throws CoreException
	{
		final ITargetConnection conn = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(target.getName());

		IStatus connectionStatus = Status.OK_STATUS;

		// Only an unconnected target is connected; an already connected one keeps the OK status.
		if(!conn.isConnected())
		{
			connectionStatus = connectToTarget0(target, monitor);
		}
		if(prompt)
		{
			// Status code 3 triggers a device info query that may prompt the user, followed by one
			// more connection attempt.
			if(connectionStatus.getCode() == 3)
			{
				try
				{
					final IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, null);
					sdk.getBarDeployer().getDeviceInfo(target, prompt);
					connectionStatus = connectToTarget0(target, monitor);
				}
				catch(final CoreException e)
				{
					connectionStatus = e.getStatus();
				}
			}
		}
		// Any non-OK status, including one from the retry, ends as a CoreException carrying its
		// message.
		if(!connectionStatus.isOK())
		{
			throw new CoreException(new Status(IStatus.ERROR, getPluginID(), "Unable to connect: " + connectionStatus.getMessage())); //$NON-NLS-1$
		}

	}

	/**
	 * Establish a connection to the target. Do NOT check the result of connect.
	 * 
	 * @param target
	 *           the target descriptor
	 * @param monitor
	 *           the progress monitor
	 * @return the status of the connection
	 * @throws CoreException
	 *            if no credentials are available
	 */
	private static IStatus connectToTarget0(final BBTTargetDescriptor target, final IProgressMonitor monitor)
	   throws CoreException
	{
		final ITargetConnection conn = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(target.getName());

		IStatus connectionStatus;
		ITargetCredentials credentials = null;

		try
		{
			credentials = ITargetCredentialsProviderRegistry.INSTANCE.getCredentials(target, 0);
		}
		catch(final OperationCanceledException e)
		{
			//do nothing
		}
		if(credentials == null)
		{
			// abort
			throw new CoreException(new Status(IStatus.ERROR, getPluginID(), "Unable to launch without credentials")); //$NON-NLS-1$
		}

		final File file = new File(BBTTargetPreferences.getSSHKeyPath());
		// The SSH key is generated on demand before connecting, since the connection expects it to
		// exist.
		if(!file.exists())
		{
			generateKeys(org.eclipse.core.runtime.Path.fromOSString(file.getAbsolutePath()),
			             monitor);
		}

		final ITargetConnectionDelegate delegate = conn.getTargetConfiguration().getType().getDelegate();
		try
		{
			// The connection attempt uses a 5000 timeout; a CoreException is turned into the
			// returned status instead of being thrown.
			delegate.connect(conn, monitor, 5000, true);
			connectionStatus = delegate.getConnectionStatus(conn);
		}
		catch(final CoreException e)
		{
			connectionStatus = e.getStatus();
		}
		return connectionStatus;
	}

	public static String getPluginID()
	{
		return BBTTargetCore.PLUGIN_ID;
	}

	/**
	 * Get the BBTTargetDescriptor of this connection
	 * 
	 * @param targetConnection
	 *           the target connection, may be null
	 * @return the descriptor, or null if the connection is not a BBT target
	 * @throws CoreException
	 */
	public static BBTTargetDescriptor getBBTTargetDescriptor(final ITargetConnection targetConnection)
	   throws CoreException
	{
		if(targetConnection != null)
		{
			final ITargetConfiguration targetConfiguration = targetConnection.getTargetConfiguration();
			if(targetConfiguration instanceof BBTTargetConfiguration)
			{
				return (BBTTargetDescriptor)((BBTTargetConfiguration)targetConfiguration).getDescriptor();
			}
		}
		return null;

	}

	public static String validateHeadlessDebugTargetVer(String tname){
		ITargetConnection tconn = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(tname);
	
		if (tconn != null){
			try
			{
				BBTTargetDescriptor tdesc = BBTTargetUtil.getBBTTargetDescriptor(tconn);
				if (tdesc == null) return null;
				
				ITargetDevice tdev = tdesc.getDevice();
				if (!(tdev instanceof BBTTargetDevice)) return null;
				
				ExtendedVersion ver = ExtendedVersion.parseVersion(((BBTTargetDevice)tdev).getOSVersion());
				
				// Every target below 10.3 fails, whatever its branch.
				if (ver.compareTo(MIN_HEADLESS_DEBUG_VER) < 0){
					// version inadequate across the board
					return NLS.bind(MIN_TARG_VER_MSG, new String[] {"", MIN_HEADLESS_DEBUG_VER.toString(), ver.toString()});
				}
				int mver;
				if (((mver = Integer.parseInt(ver.getMajor().getSegment())) == 127) || //
						(mver == 126)){
					// trunk targets (major 126 or 127) require a newer version
					if (ver.compareTo(MIN_TRUNK_HEADLESS_DEBUG_VER) < 0){
						return NLS.bind(MIN_TARG_VER_MSG, new String[] {"trunk ", MIN_TRUNK_HEADLESS_DEBUG_VER.toString(), ver.toString()});
					}
				}
				// Null means the target is adequate or could not be checked.
				return null;
			}
			catch (CoreException e)
			{
				return e.getMessage();
			}					
		}
		return null;
	}
}
