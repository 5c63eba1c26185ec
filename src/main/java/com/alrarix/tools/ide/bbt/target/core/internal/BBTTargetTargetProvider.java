/*
 * Bridges the IDE target registry to the tablet tooling's target interfaces by reading the
 * registry's connections and handing back descriptors only for those whose configuration is a
 * BBTTargetConfiguration. getTargetsForBar parses a BAR manifest through the SDK's packager and
 * picks connected targets whose CPU matches the package architecture. Device records are cached
 * per DevicePIN in the devices map and loaded on first request. Registry events reach tooling
 * listeners through an adapter that compares equal by its wrapped listener, so removal can find
 * the adapter that was added. Target creation is delegated to BBTTargetUtil.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.targets.DevicePIN;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetChangeListener;
import com.alrarix.tools.bbt.core.targets.ITargetProvider2;
import com.alrarix.tools.bbt.core.targets.TargetType;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetRegistry;
import com.alrarix.tools.ide.target.core.ITargetRegistryListener;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.core.model.SystemHelper;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class BBTTargetTargetProvider implements ITargetProvider2 {
    /**
     * Device cache keyed by PIN; entries are added in getTargetDevice and nothing in this class
     * removes them, so a device is loaded at most once per PIN unless its load failed.
     */
    private final Map<DevicePIN,BBTTargetDevice> devices = new HashMap<DevicePIN,BBTTargetDevice>();

    
	/**
	 * Appends to results rather than clearing it, keeping registry order; configurations of other
	 * kinds are skipped, the monitor is not consulted and the status is always OK.
	 */
	public IStatus getTargets(final List<ITarget> results, IProgressMonitor monitor) {				
		ITargetConnection[] targetConnections = TargetCorePlugin.getDefault().getTargetRegistry().getTargets();
		for(ITargetConnection targetConnection : targetConnections) {
			ITargetConfiguration targetConfiguration = targetConnection.getTargetConfiguration();
			if (targetConfiguration instanceof BBTTargetConfiguration) {
				results.add((BBTTargetDescriptor) ((BBTTargetConfiguration) targetConfiguration).getDescriptor());
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * With no registry connections, or when the manifest parse status is not OK, results is left
	 * as it was and OK is returned.
	 */
	public IStatus getTargetsForBar(IPath bar, List<ITarget> results,
			boolean singleResultIfPossible, IProgressMonitor monitor) {
		ITargetConnection[] targetConnections = TargetCorePlugin.getDefault().getTargetRegistry().getTargets();
		if (targetConnections.length > 0) {
			// getProject(bar) is null when the BAR lies outside every workspace container; the SDK
			// lookup then takes that null and the BAR is read in its own folder.
			IProject project = getProject(bar);
			AbstractBarPackagerTool packager = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project).getBarPackager();
			// Without a project the packager works in the BAR's parent folder, e.g. a BAR at
			// /work/out/app.bar gives /work/out.
			SDKToolResult manifestResult = packager.parseBarManifest(bar.toOSString(), (project != null ? project.getLocation() : bar.removeLastSegments(1)).toFile(), monitor);
			if (manifestResult.getStatus().isOK()) {
				// The parsed manifest is a key/value map; a missing Package-Architecture entry
				// yields null, which then fails both comparisons below.
				String architecture = (String) AbstractBarPackagerTool.parseManifestResult(manifestResult).get("Package-Architecture");
				// Only these two architectures are accepted; any other value, null included, is
				// traced and reported as an error.
				if ("armle-v7".equals(architecture) || "x86".equals(architecture)) {
					// Connected BBT targets that report no CPU are held back and used only if no
					// target matches the architecture outright.
					List<BBTTargetDescriptor> unknownArchitectureTargets = new ArrayList<BBTTargetDescriptor>();
					for(ITargetConnection targetConnection : targetConnections) {
						if (targetConnection.isConnected()) {
							ITargetConfiguration targetConfiguration = targetConnection.getTargetConfiguration();
							if (targetConfiguration instanceof BBTTargetConfiguration) {
								String targetArchitecture = SystemHelper.getCPU(targetConnection.getTargetModel().getSystem());
								if (targetArchitecture == null || targetArchitecture.length() == 0) {
									unknownArchitectureTargets.add((BBTTargetDescriptor) ((BBTTargetConfiguration) targetConfiguration).getDescriptor());
								} else if (architecture.startsWith(targetArchitecture)){
									results.add((BBTTargetDescriptor) ((BBTTargetConfiguration) targetConfiguration).getDescriptor());
								}
							}
						}
					}
					// This checks the whole list, so if the caller passed a non-empty list the
					// unknown-CPU fallback is not used.
					if (results.isEmpty()) {
						results.addAll(unknownArchitectureTargets);
						if (results.isEmpty()) {
							// The wording follows the architecture: armle-v7 asks for a device,
							// x86 for a simulator.
							return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID, "Unable to find a connected " + ("armle-v7".equals(architecture) ? "device" : "simulator") + ".");
						}
					}
				} else {
					BlackBerryTabletCorePlugin.trace("Unknown package architecture \"" + architecture + "\" for bar: " + bar.toOSString());
					return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID, "Unable to determine BAR file architecture");
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * A target name must pass the workspace's project-name rules and must not equal the name of an
	 * existing workspace project.
	 */
	public IStatus validateTargetName(String name) {		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IStatus status = workspace.validateName(name, IResource.PROJECT);
		if( !status.isOK() )
			return status;
		IProject handle = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (handle.exists()) {
			return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID, NLS.bind("A target with the name {0} already exists.", name));
		}
		return Status.OK_STATUS;
	}

	public ITarget createTarget(String name, String hostname, String password, IProgressMonitor monitor) {		
		try {
			// Passing null means no additional actions run; a CoreException is logged and the
			// caller gets null instead.
			return BBTTargetUtil.createTarget(name, hostname, password, null, monitor);
		} catch (CoreException e) {
			BBTTargetCore.error(e);
		}
		return null;
	}

	public ITarget createTarget(String name, String hostname, String password, ITargetRunnable additionalActions, IProgressMonitor monitor) throws CoreException {		
		return BBTTargetUtil.createTarget(name,hostname,password,additionalActions,monitor);		
	}

	/**
	 * Maps a file-system location to the workspace container that holds it, returning null when no
	 * container covers the path.
	 */
	private IProject getProject(IPath bar) {
		IProject result = null;
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IContainer container = workspace.getRoot().getContainerForLocation(bar);
		if (container != null) {
			result = container.getProject();
		}
		return result;
	}

	public boolean supportsConnectionStatus() {
		return true;
	}

    /**
     * The status from getTargets is dropped; the list holds every BBT descriptor in the registry.
     */
    public List<ITarget> getTargetsDetailed(IProgressMonitor monitor) {
        List<ITarget> results = new ArrayList<ITarget>();
        this.getTargets(results, monitor);
        return results;
    }
    
    
	@Override
    public BBTTargetDevice getTargetDevice(Object uniqueId) {
	    BBTTargetDevice device = null;
	    if (uniqueId instanceof DevicePIN) {
	        DevicePIN pin = (DevicePIN) uniqueId;
	        device = devices.get(pin);
	        if (device == null) {
	            try {
    	            device = new BBTTargetDevice();
    	            device.setDevicePIN(pin);
    	            device.load();
    	            // Setting the PIN again after load makes the cached device carry the requested
    	            // PIN whatever load assigned.
    	            device.setDevicePIN(pin);
    	            this.devices.put(pin, device);
	            } catch (CoreException e) {
	                BBTTargetCore.error(e);
	            }
	        }
	    }
	    return device;
    }

    /**
     * Any Qconn configuration whose descriptor implements ITarget is returned, not only BBT ones;
     * null when the registry has no active target.
     */
    public ITarget getActiveTarget() {
        ITarget target = null;
        
        ITargetRegistry targetRegistry = TargetCorePlugin.getDefault().getTargetRegistry();
        ITargetModel activeTarget = targetRegistry.getActiveTarget(); 
        if (activeTarget != null) {
            ITargetConnection connection = activeTarget.getConnection();
            ITargetConfiguration targetConfiguration = connection.getTargetConfiguration();
            if (targetConfiguration instanceof QconnTargetConfiguration) {
                QconnTargetDescriptor targetConfigurationDescriptor = ((QconnTargetConfiguration)targetConfiguration).getDescriptor();
                if (targetConfigurationDescriptor instanceof ITarget) {
                    target = (ITarget) targetConfigurationDescriptor;
                }
            }
        }
        return target;
    }

    /**
     * A non-BBT or null target sets a null model, clearing the active target; a BBT name with no
     * matching model is logged and also clears it.
     */
    public void setActiveTarget(ITarget target) {
        ITargetRegistry targetRegistry = TargetCorePlugin.getDefault().getTargetRegistry();
        ITargetModel targetModel = null;
        if (target instanceof BBTTargetDescriptor) {
            BBTTargetDescriptor bbtTarget = (BBTTargetDescriptor)target;
            targetModel = targetRegistry.getTargetModelByName(bbtTarget.getName());
            if (targetModel == null) {
                BBTTargetCore.error(new RuntimeException("Unable to find matching target"));
            }
        }
        targetRegistry.setActiveTarget(targetModel);
    }

    @Override
    public void addTargetChangeListener(ITargetChangeListener listener) {
        TargetCorePlugin.getDefault().getTargetRegistry().addRegistryListener(new TargetProviderListenerAdapter(listener));
    }

    @Override
    public void removeTargetChangeListener(ITargetChangeListener listener) {
        // A fresh adapter is built here; removal works only because adapters compare equal by
        // their wrapped listener.
        TargetCorePlugin.getDefault().getTargetRegistry().removeRegistryListener(new TargetProviderListenerAdapter(listener));
    }

    
    
    /**
     * Forwards registry events to a tooling listener, passing on only events whose connection maps
     * to a BBT descriptor and dropping the rest.
     */
    private static class TargetProviderListenerAdapter implements ITargetRegistryListener {
        private final ITargetChangeListener listener;
        
        public TargetProviderListenerAdapter(ITargetChangeListener listener) {
            this.listener = listener;
        }
        
        @Override
        public void targetRemoved(ITargetConnection connection) {
            ITarget bbtTarget = getGenericTarget(connection);
            if (bbtTarget != null) {
                listener.targetRemoved(bbtTarget);
            }
        }
        
        @Override
        public void targetChanged(ITargetConnection connection) {
            ITarget bbtTarget = getGenericTarget(connection);
            if (bbtTarget != null) {
                listener.targetChanged(bbtTarget);
            }
        }
        
        @Override
        public void targetAdded(ITargetConnection connection) {
            ITarget bbtTarget = getGenericTarget(connection);
            if (bbtTarget != null) {
                listener.targetAdded(bbtTarget);
            }
        }
        
        @Override
        public void activeTargetChanged(ITargetConnection connection) {
            ITarget bbtTarget = getGenericTarget(connection);
            if (bbtTarget != null) {
                listener.activeTargetChanged(bbtTarget);
            }
        }

        @Override
        public int hashCode() {
            // Hash derives only from the wrapped listener, e.g. a listener hash of 7 gives 31 * 1
            // + 7 = 38, and a null listener gives 31, matching equals.
            final int prime = 31;

            int result = 1;
            result = prime * result + ((listener == null) ? 0 : listener.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison keeps subclasses from comparing equal to this adapter.
            if (getClass() != obj.getClass()) {
                return false;
            }
            TargetProviderListenerAdapter other = (TargetProviderListenerAdapter) obj;
            if (listener == null) {
                if (other.listener != null) {
                    return false;
                }
            } else if (!listener.equals(other.listener)) {
                return false;
            }
            return true;
        }
        
    }

    /**
     * Null for a null connection or a configuration that is not a BBTTargetConfiguration.
     */
    public static ITarget getGenericTarget(ITargetConnection connection) {
        BBTTargetDescriptor descriptor = null;
        if( connection != null )
        {
            ITargetConfiguration targetConfig = connection.getTargetConfiguration();             
            if (targetConfig instanceof BBTTargetConfiguration) {
                BBTTargetConfiguration bbtTargetConfig = (BBTTargetConfiguration) targetConfig;
                descriptor = (BBTTargetDescriptor) bbtTargetConfig.getDescriptor();
            }
        }
        return descriptor;
    }

    /**
     * The model must be non-null since its connection is read directly; a non-BBT connection gives
     * UNKNOWN.
     */
    public static TargetType getTargetType(ITargetModel target) {
        ITarget itarget = getGenericTarget(target.getConnection());
        if (itarget != null) {
            return itarget.getType();
        }
        return TargetType.UNKNOWN;
    }
}
