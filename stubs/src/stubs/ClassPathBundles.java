/*
 * Part of the stand-in for the IDE's start-up (see Host): tells which installed bundle a class from
 * the class path belongs to, by the Bundle-SymbolicName in the manifest of its jar or folder.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class ClassPathBundles implements FrameworkUtilHelper {
	@Override
	public Optional<Bundle> getBundle(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		BundleContext context = Host.context;
		if (source == null || context == null) {
			return Optional.empty();
		}
		try {
			String name = symbolicName(new File(source.getLocation().toURI()));
			for (Bundle bundle : context.getBundles()) {
				if (bundle.getSymbolicName() != null && bundle.getSymbolicName().equals(name)) {
					return Optional.of(bundle);
				}
			}
		} catch (Exception e) {
			// not a bundle's class
		}
		return Optional.empty();
	}

	/** The Bundle-SymbolicName of a jar or of a folder holding META-INF/MANIFEST.MF, or null. */
	static String symbolicName(File location) throws IOException {
		Manifest manifest = null;
		if (location.isDirectory()) {
			File file = new File(location, "META-INF/MANIFEST.MF"); //$NON-NLS-1$
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					manifest = new Manifest(in);
				}
			}
		} else if (location.isFile()) {
			try (JarFile jar = new JarFile(location)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
		return name == null ? null : name.split(";")[0].trim(); //$NON-NLS-1$
	}
}
