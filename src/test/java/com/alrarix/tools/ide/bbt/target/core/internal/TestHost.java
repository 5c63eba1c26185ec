package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.targets.ITargetProviderRegistry;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;

import stubs.Device;
import stubs.Host;

/** The running host the tests share, started once per JVM in a fresh folder, and the default SSH key. */
final class TestHost {
	static final File AREA = new File("target/test-host").getAbsoluteFile();
	private static boolean started;
	private static boolean keyMade;

	static synchronized void start() throws Exception {
		if (!started && AREA.exists()) {
			try (Stream<Path> files = Files.walk(AREA.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Host.start(AREA, false);
		started = true;
	}

	/** Makes the default SSH key pair once; generating one takes seconds. */
	static synchronized String sshKey() throws Exception {
		start();
		String path = BBTTargetPreferences.getSSHKeyPath();
		if (!keyMade) {
			new File(path).getParentFile().mkdirs();
			BBTTargetUtil.generateKeys(org.eclipse.core.runtime.Path.fromOSString(path), new NullProgressMonitor());
			keyMade = true;
		}
		return path;
	}

	static BBTTargetTargetProvider provider() {
		return (BBTTargetTargetProvider) ITargetProviderRegistry.INSTANCE.getProvider();
	}

	/** A target, made the plug-in's way, for an attached device. */
	static BBTTargetDescriptor target(String name, Device device) throws Exception {
		sshKey();
		return (BBTTargetDescriptor) provider().createTarget(name, device.host, device.password, null, new NullProgressMonitor());
	}
}
