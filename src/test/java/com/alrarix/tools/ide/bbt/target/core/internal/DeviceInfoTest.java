/*
 * Tests for reading device details into a target, choosing connected targets for a BAR file by its
 * architecture, and matching the device's OS version and architecture against registered runtimes.
 * Stub devices share fixed model names so that target descriptions can be checked exactly. The
 * runtime test adds a runtime to the registry and fires an SDK install event.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrarix.tools.bbt.core.deployment.DeviceInfo.DeviceHardwareType;
import com.alrarix.tools.bbt.core.targets.DevicePIN;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.TargetType;
import com.alrarix.tools.ide.core.IRuntimeDescriptor;
import com.alrarix.tools.ide.core.RuntimeDescriptor;
import com.alrarix.tools.ide.sdk.manager.core.IInstallableSdkComponent;
import com.alrarix.tools.ide.sdk.manager.core.ISDKManager;
import com.alrarix.tools.ide.sdk.manager.core.ISDKManagerListener;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConnection;
import com.alrarix.tools.utils.ExtendedVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

import stubs.Device;

/** Jobs 10, 11 (BAR files) and 12: device info, targets for a BAR, and the runtime match. */
public class DeviceInfoTest extends TestHost {

	/**
	 * Attaches a stub with password "pw", OS 10.3.1 and fixed model names; the targets'
	 * descriptions are built from these names.
	 */
	private static Device device(String host, String pin, String hardwareType, String cpu) {
		Device device = new Device(host, "pw", pin, "10.3.1", cpu).attach();
		device.modelName = "Tab";
		device.modelFullName = "Tab Pro";
		device.modelFamily = "TabFamily";
		device.hardwareType = hardwareType;
		return device;
	}

	/** Counts the work reported to it, also through sub-monitors. */
	private static class CountingMonitor extends NullProgressMonitor {
		double total;
		double worked;

		@Override
		public void beginTask(String name, int totalWork) {
			total = totalWork;
		}

		@Override
		public void internalWorked(double work) {
			worked += work;
		}

		@Override
		public void worked(int work) {
			worked += work;
		}
	}

	@Test
	public void refreshReadsAndKeepsTheDevice() throws Exception {
		Device device = device("127.0.0.30", "0x3030", "PRODUCTION", "armle-v7");
		BBTTargetDescriptor target = TestHost.target("info10", device);
		CountingMonitor progress = new CountingMonitor();
		// true lets the refresh contact the device.
		target.refreshDevice(true, progress);
		// The refresh reports 8 units of work and finishes all of them.
		assertEquals(8, progress.total, 0);
		assertEquals(8, progress.worked, 0);
		BBTTargetDevice read = (BBTTargetDevice) target.getDevice();
		assertEquals("10.3.1", read.getOSVersion().toString());
		assertEquals("Tab", read.getHardwareModel());
		assertEquals("TabFamily", read.getHardwareFamily());
		assertEquals(DeviceHardwareType.PRODUCTION, read.getHardwareType());
		// The PIN of the last device read is kept as a persistent property of the target store.
		assertEquals("0x3030", target.getStore().getPersistentProperty(BBTTargetDescriptor.BBT_TARGET_LAST_CONNECTED_DEVICE));
		assertEquals(TargetType.WIFI, target.getType());
		// A production device on Wi-Fi is described as full model name, " on ", host.
		assertEquals("Tab Pro on 127.0.0.30", target.getDescription());
		// The provider finds the device again by its PIN, 0x3030.
		assertEquals("Tab Pro", new BBTTargetTargetProvider().getTargetDevice(DevicePIN.fromHexString("3030")).getHardwareModelFull());

		device.modelName = "Renamed";
		progress = new CountingMonitor();
		// With false and no connection the device is not asked, so the model stays "Tab", yet the
		// monitor still gets all 8 units.
		target.refreshDevice(false, progress);
		assertEquals("not connected and not allowed to ask", "Tab", ((BBTTargetDevice) target.getDevice()).getHardwareModel());
		assertEquals(8, progress.worked, 0);

		device.hardwareType = "DEVELOPMENT";
		target.refreshDevice(true, MONITOR);
		// A development device uses the short model name: "Development " + "Renamed" + " running "
		// + "10.3.1".
		assertEquals("Development Renamed running 10.3.1", target.getDescription());
		device.hardwareType = "SIMULATOR";
		target.refreshDevice(true, MONITOR);
		assertEquals(TargetType.SIMULATOR, target.getType());
		// A simulator is described by its OS version alone, and by null when it has none.
		assertEquals("10.3.1", target.getDescription());
		device.osVersion = null;
		target.refreshDevice(true, MONITOR);
		assertNull("a simulator without an OS version", target.getDescription());

		BBTTargetDescriptor usb = TestHost.target("usb10", device("169.254.0.31", "0x3131", "PRODUCTION", "armle-v7"));
		usb.refreshDevice(true, MONITOR);
		assertEquals(TargetType.USB, usb.getType());
		// Over USB the description is the full model name, " with PIN ", and the PIN.
		assertEquals("Tab Pro with PIN 0x3131", usb.getDescription());
		// Removes this USB target's project again.
		usb.getProject().delete(true, true, MONITOR);
	}

	/**
	 * Writes a minimal BAR: a zip holding only a manifest whose Package-Architecture line names
	 * the architecture.
	 */
	private static Path bar(BBTTargetDescriptor inProject, String architecture) throws Exception {
		File bar = new File(inProject.getProject().getLocation().toFile(), architecture + ".bar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar))) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write(("Manifest-Version: 1.0\nPackage-Architecture: " + architecture + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return new Path(bar.getAbsolutePath());
	}

	private static List<ITarget> targetsFor(Path bar, String expectedMessage) {
		List<ITarget> results = new ArrayList<ITarget>();
		// Fills results with the chosen targets; the helper maps an OK status to a null message so
		// that both outcomes are compared in one assert.
		IStatus status = TestHost.provider().getTargetsForBar(bar, results, false, MONITOR);
		assertEquals(expectedMessage, status.isOK() ? null : status.getMessage());
		return results;
	}

	@Test
	public void barsGoToConnectedTargetsOfTheirArchitecture() throws Exception {
		BBTTargetDescriptor device = TestHost.target("arm11", device("127.0.0.32", "0x32", "PRODUCTION", "armle-v7"));
		BBTTargetDescriptor unknown = TestHost.target("unknown11", device("127.0.0.33", "0x33", "PRODUCTION", null));
		BBTTargetDescriptor simulator = TestHost.target("sim11", device("127.0.0.34", "0x34", "SIMULATOR", "x86"));
		Path armBar = bar(device, "armle-v7");
		Path x86Bar = bar(device, "x86");
		// Before any connection each BAR fails, with a message that depends on its kind: device,
		// simulator, or an architecture that is not recognised ("mips").
		targetsFor(armBar, "Unable to find a connected device.");
		targetsFor(x86Bar, "Unable to find a connected simulator.");
		targetsFor(bar(device, "mips"), "Unable to determine BAR file architecture");

		BBTTargetUtil.connectToTarget(device, MONITOR);
		BBTTargetUtil.connectToTarget(unknown, MONITOR);
		assertEquals(List.of(device), targetsFor(armBar, null));
		// With no simulator connected, an x86 BAR goes to the target whose CPU is null.
		assertEquals("an unknown CPU is the fallback", List.of(unknown), targetsFor(x86Bar, null));
		BBTTargetUtil.connectToTarget(simulator, MONITOR);
		// Once a simulator is connected it is chosen instead of the unknown-CPU target.
		assertEquals(List.of(simulator), targetsFor(x86Bar, null));
		File outside = new File(TestHost.AREA, "outside.bar");
		Files.copy(armBar.toFile().toPath(), outside.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A BAR copied outside every project is still resolved by its manifest.
		assertEquals("a BAR outside every project", List.of(device), targetsFor(new Path(outside.getPath()), null));
		for (BBTTargetDescriptor target : List.of(device, unknown, simulator)) {
			((QconnTargetConnection) target.getTargetConnection()).disconnect();
		}
	}

	@Test
	public void runtimesMatchTheDeviceVersionAndArch() throws Exception {
		Device device = device("127.0.0.35", "0x35", "PRODUCTION", "armle-v7");
		device.osVersion = "10.4.2.500";
		BBTTargetDescriptor target = TestHost.target("runtime12", device);
		// Before the first refresh no device has been read, so architecture and version are null
		// and nothing matches.
		assertNull("no device read yet", BBTTargetUtil.getDeviceArch(target));
		assertNull(BBTTargetUtil.getDeviceVersion(target));
		assertFalse(BBTTargetUtil.hasMatchingRuntime(target));

		target.refreshDevice(true, MONITOR);
		// The CPU "armle-v7" maps to ARMLE.
		assertEquals(IRuntimeDescriptor.Arch.ARMLE, BBTTargetUtil.getDeviceArch(target));
		assertEquals("10.4.2.500", BBTTargetUtil.getDeviceVersion(target).toString());
		assertFalse(BBTTargetUtil.hasMatchingRuntime(target));
		// Registers a 10.4.2 runtime for X86 only.
		IRuntimeDescriptor.IRuntimeRegistry.INSTANCE.addRuntime(new RuntimeDescriptor(ExtendedVersion.parseString("10.4.2"), new Path("/sdk"),
				IRuntimeDescriptor.Type.RUNTIME_UPDATESITE, IRuntimeDescriptor.Arch.X86, IRuntimeDescriptor.Arch.NONE));
		assertFalse("another arch", BBTTargetUtil.hasMatchingRuntime(target));
		device.hardwareType = "SIMULATOR";
		target.refreshDevice(true, MONITOR);
		// Reported as SIMULATOR, the same device counts as X86 even though its CPU is still
		// armle-v7, so the X86 runtime now matches.
		assertEquals(IRuntimeDescriptor.Arch.X86, BBTTargetUtil.getDeviceArch(target));
		assertTrue(BBTTargetUtil.hasMatchingRuntime(target));

		device.hardwareType = "PRODUCTION";
		device.osVersion = "10.4.3.1";
		target.refreshDevice(true, MONITOR);
		assertFalse("another version", BBTTargetUtil.hasMatchingRuntime(target));
		ISDKManager.INSTANCE.fireEvent(new ISDKManagerListener.Event(ISDKManagerListener.EventType.INSTALL_COMPLETE, List.of(
				new IInstallableSdkComponent.Component(IInstallableSdkComponent.ComponentType.RUNTIME, ExtendedVersion.parseString("10.4.3"))),
				List.of()));
		assertTrue("a runtime for all arches", BBTTargetUtil.hasMatchingRuntime(target));
	}
}
