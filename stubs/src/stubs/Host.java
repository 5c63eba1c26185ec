/*
 * Stand-in for the part of the IDE that starts the platform: starts Equinox in this JVM, installs
 * every bundle of the class path, the plug-in (the project's folder) and the stand-ins (stubs/) as
 * bundles, and starts them. Its main is the README's start, with the OSGi console.
 */
package stubs;

import com.alrarix.tools.bbt.core.signing.BarSignerTool;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

public final class Host {
	static volatile BundleContext context;

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "target/host"), true); //$NON-NLS-1$
		System.out.println("Equinox is running; type ss to list the bundles, exit to leave."); //$NON-NLS-1$
		context.getBundle(0).adapt(Framework.class).waitForStop(0);
		System.exit(0);
	}

	/**
	 * Starts the host once per JVM, keeping its workspace, configuration and SDK app dir in the given
	 * folder; the app dir exists, as an installed SDK's does. The console bundles are installed only
	 * when asked for.
	 */
	public static synchronized BundleContext start(File area, boolean console) throws Exception {
		if (context != null) {
			return context;
		}
		area = area.getAbsoluteFile();
		if (System.getProperty(BarSignerTool.HostConfig.APP_DIR_PROPERTY) == null) {
			System.setProperty(BarSignerTool.HostConfig.APP_DIR_PROPERTY, new File(area, "sdk").getPath()); //$NON-NLS-1$
		}
		BarSignerTool.HostConfig.INSTANCE.getLocalAppDir().toFile().mkdirs();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("org.osgi.framework.bootdelegation", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("org.osgi.framework.system.packages.extra", "com.jcraft.jsch;version=\"0.1.55\""); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		if (console) {
			properties.put("osgi.console", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		EclipseStarter.setInitialProperties(properties);
		BundleContext started = EclipseStarter.startup(new String[0], null);
		context = started;

		List<Bundle> bundles = new ArrayList<Bundle>();
		for (URL manifest : Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF"))) { //$NON-NLS-1$
			if (!"jar".equals(manifest.getProtocol())) { //$NON-NLS-1$
				continue;
			}
			String jar = manifest.getPath().substring(0, manifest.getPath().indexOf("!/")); //$NON-NLS-1$
			String name = ClassPathBundles.symbolicName(new File(new URL(jar).toURI()));
			boolean consoleBundle = name != null && (name.contains(".gogo.") || name.contains(".console")); //$NON-NLS-1$ //$NON-NLS-2$
			if (name != null && !name.equals("org.eclipse.osgi") && (console || !consoleBundle)) { //$NON-NLS-1$
				bundles.add(started.installBundle("reference:" + jar)); //$NON-NLS-1$
			}
		}
		bundles.add(started.installBundle("reference:" + new File("stubs").getAbsoluteFile().toURI())); //$NON-NLS-1$ //$NON-NLS-2$
		bundles.add(started.installBundle("reference:" + new File("").getAbsoluteFile().toURI())); //$NON-NLS-1$ //$NON-NLS-2$
		started.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(bundles);
		Set<Bundle> seen = new HashSet<Bundle>();
		for (Bundle bundle : bundles) {
			startAfterWired(bundle, seen);
		}
		return started;
	}

	/** Starts the bundle after every bundle it is wired to; fragments are not started. */
	private static void startAfterWired(Bundle bundle, Set<Bundle> seen) throws Exception {
		if (!seen.add(bundle) || (bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
			return;
		}
		BundleWiring wiring = bundle.adapt(BundleWiring.class);
		if (wiring != null) {
			for (BundleWire wire : wiring.getRequiredWires(null)) {
				startAfterWired(wire.getProvider().getBundle(), seen);
			}
		}
		bundle.start();
	}
}
