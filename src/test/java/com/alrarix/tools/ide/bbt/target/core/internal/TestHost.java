package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.targets.ITargetProviderRegistry;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;

import stubs.Device;
import stubs.Host;

/**
 * The base of the tests: the running host they share, started once per JVM in a fresh folder, the
 * default SSH key, and no attached device left over from a test.
 */
abstract class TestHost {
	static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	static final File AREA = new File("target/test-host").getAbsoluteFile();
	private static boolean started;

	@Before
	public void startHost() throws Exception {
		start();
	}

	@After
	public void detachDevices() {
		// Detection lists every attached device, so leftovers would show up in the next test.
		Device.ATTACHED.clear();
	}

	static synchronized void start() throws Exception {
		// Wipe the folder only before the first start in this JVM; later calls keep the folder
		// that the running host already uses.
		if (!started && AREA.exists()) {
			try (Stream<Path> files = Files.walk(AREA.toPath())) {
				// Deepest paths come first, so each directory is already empty when it is deleted.
				// Any file that fails to delete is skipped without notice.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Host.start(AREA, false);
		started = true;
	}

	/** Makes the default SSH key pair when it is missing; generating one takes seconds. */
	static synchronized String sshKey() throws Exception {
		start();
		String path = BBTTargetPreferences.getSSHKeyPath();
		// The existing pair is reused. Holding the lock means two callers never both generate a
		// key.
		if (!new File(path).exists()) {
			BBTTargetUtil.generateKeys(org.eclipse.core.runtime.Path.fromOSString(path), MONITOR);
		}
		return path;
	}

	static BBTTargetTargetProvider provider() {
		// This fails with ClassCastException if the contributed provider is of another class.
		return (BBTTargetTargetProvider) ITargetProviderRegistry.INSTANCE.getProvider();
	}

	/** A target, made the plug-in's way, for an attached device; it makes the default key when missing. */
	static BBTTargetDescriptor target(String name, Device device) throws Exception {
		return (BBTTargetDescriptor) provider().createTarget(name, device.host, device.password, null, MONITOR);
	}
}
