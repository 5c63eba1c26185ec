/*
 * Acts as the plug-in activator and holds the running instance in a static field between start and
 * stop. While it runs, an SDK manager listener mirrors installed and uninstalled runtime
 * components into the runtime registry. The preference store is the instance-scope node named
 * after the bundle's symbolic name. The static helpers build error statuses and write them to the
 * plug-in log; those that call getDefault() need the plug-in to be started.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.ide.core.IRuntimeDescriptor;
import com.alrarix.tools.ide.core.RuntimeDescriptor;
import com.alrarix.tools.ide.sdk.manager.core.IInstallableSdkComponent;
import com.alrarix.tools.ide.sdk.manager.core.ISDKManager;
import com.alrarix.tools.ide.sdk.manager.core.ISDKManagerListener;
import com.alrarix.tools.ide.sdk.manager.core.utils.SdkManagerUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

/**
 * BlackBerry Tablet Target core plug-in class.
 * 
 */
@SuppressWarnings("restriction")
public class BBTTargetCore extends Plugin
{
	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.target.core"; //$NON-NLS-1$

	/**
	 * Nature ID for BBT target projects
	 */
	public static final String BBT_TARGET_NATURE_ID = "com.alrarix.tools.ide.bbt.target.core.nature"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so getDefault() returns null outside that window.
	 */
	private static BBTTargetCore plugin;
	
	/**
	 * Kept in a field so that stop can remove the same listener instance it registered.
	 */
	ISDKManagerListener listener;

	@Override
	public void start(BundleContext context) throws Exception {

		super.start(context);
		plugin = this;

		// Keep the runtime registry in sync with SDK components installed or removed by the SDK manager
		listener = new ISDKManagerListener () 
		{			
			public void handleEvent(Event event) 
			{
				// Only INSTALL_COMPLETE events are handled; every other event type is ignored.
				if(event.getType() == EventType.INSTALL_COMPLETE)
				{
					for(IInstallableSdkComponent install : event.getComponentsInstalled()){
						if(install.getType().isRuntime()){
							// API baseline components are registered as NDK runtimes and other
							// runtime components as update-site runtimes, rooted at the
							// component's SDK target directory.
							IRuntimeDescriptor desc = new RuntimeDescriptor(install.getVersion(), 
									new Path(SdkManagerUtils.getSdkTargetDir(install)),
									install.getType().isAPIBaseline()? IRuntimeDescriptor.Type.NDK : IRuntimeDescriptor.Type.RUNTIME_UPDATESITE, 
									IRuntimeDescriptor.Arch.ALL, IRuntimeDescriptor.Arch.NONE);
							
							IRuntimeDescriptor.IRuntimeRegistry.INSTANCE.addRuntime(desc);
						}						
					}
					
					for(IInstallableSdkComponent uninstall : event.getComponentsUninstalled()){
						if(uninstall.getType().isRuntime()){
							// Removal is keyed by version alone, matching the version used when
							// the runtime was added.
							IRuntimeDescriptor.IRuntimeRegistry.INSTANCE.removeRuntime(uninstall.getVersion());
						}
					}				
				}
			}
		};
			
		ISDKManager.INSTANCE.addListener(listener);
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The listener is removed before the instance is cleared, so no event handling runs
		// against a stopped plug-in.
		ISDKManager.INSTANCE.removeListener(listener);
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the plugin instance
	 */
	public static BBTTargetCore getDefault() {
		return plugin;
	}

	/**
	 * Return's this plug-in's preference store.
	 * 
	 * @return Preference store for this plug-in.
	 */
	public IEclipsePreferences getPreferenceStore() {
		// Values written here persist only after flush(), which is why the preference setters
		// flush after each put.
		return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}

	public static CoreException createCoreException(String message,
			Throwable e) {
		return new CoreException(
				new Status(IStatus.ERROR, getDefault().getBundle()
						.getSymbolicName(), 1, message, e));
	}

	public static IStatus createStatus(String string) {
		return new Status(IStatus.ERROR, getDefault().getBundle()
				.getSymbolicName(), string);
	}

	/**
	 * This helper uses the PLUGIN_ID constant rather than the bundle, so it works even when the
	 * plug-in is stopped. For example, "Target {0} missing" bound with "dev1" yields "Target dev1
	 * missing".
	 */
	public static IStatus createError(String message, Object... arguments) {
		return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID, 0, NLS
				.bind(message, arguments), null);
	}

	public static void log(IStatus status) {
		BBTTargetCore.getDefault().getLog().log(status);
	}

	public static void warn(Throwable t){
		// The status message is null when the throwable carries no message.
		log(new Status(IStatus.WARNING, BBTTargetCore.PLUGIN_ID, 0, t.getMessage(), t));
	}

	public static void error(String message) {
		log(new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID, 0, message, null));
	}
	
	public static void error(Throwable t) {
		log(new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID, 0, t.getMessage(), t));
	}

	public static void error(String message, Throwable t) {
		log(new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID, 0, message, t));
	}
}
