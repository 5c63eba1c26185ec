/*
 * Tests creating BBT targets as workspace projects backed by qconn targets, detecting a USB device
 * on first run, naming devices, persisting target settings, and the provider's queries and change
 * events. Targets are projects, so several tests delete their projects to leave the workspace as
 * they found it. plainTarget builds a qconn target of another nature to show that the provider
 * ignores targets that are not BBT ones. Tests that set the SSH key path, the active target or
 * listeners undo these settings afterwards.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetChangeListener;
import com.alrarix.tools.bbt.core.targets.TargetConnectionStatus;
import com.alrarix.tools.bbt.core.targets.TargetType;
import com.alrarix.tools.bbt.core.targets.credentials.PersistedTargetCredentialsProvider;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetRegistry;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfigurationWorkingCopy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

import stubs.Device;

/** Jobs 5, 6, 9, 11 and 13: creating and detecting targets, their settings, the provider's queries and events. */
public class TargetsTest extends TestHost {

	private static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	private static String qconnAttribute(BBTTargetDescriptor target, String name) {
		// qconn attributes are persistent properties qualified by the QConn plug-in id.
		return target.getStore().getPersistentProperty(new QualifiedName(QConnCorePlugin.PLUGIN_ID, name));
	}

	/** A qconn target of another kind than BBT. */
	private static ITargetConnection plainTarget(String name) throws CoreException {
		// The project has to exist and be open before a qconn target can be created in it.
		project(name).create(MONITOR);
		project(name).open(MONITOR);
		QconnTargetConfigurationWorkingCopy config = QConnCorePlugin.getDefault().createQconnTarget(project(name), "other.nature");
		assertTrue(config.save().isOK());
		return TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(name);
	}

	@Test
	public void createTargetMakesProjectAndQconnTarget() throws Exception {
		// The key file does not exist yet, so creating the target has to generate it.
		File key = new File(TestHost.AREA, "keys5/id_rsa");
		key.getParentFile().mkdirs();
		BBTTargetPreferences.setSSHKeyPath(key.getPath());
		List<ITarget> actedOn = new ArrayList<ITarget>();
		BBTTargetDescriptor target;
		try {
			// The callback gets the new target; the finally block restores the default key path
			// even if creation fails.
			target = (BBTTargetDescriptor) TestHost.provider().createTarget("create5", "127.0.0.5", "secret5", actedOn::add, MONITOR);
		} finally {
			BBTTargetPreferences.setSSHKeyPath(null);
		}
		assertTrue(project("create5").isOpen());
		assertEquals("create5", target.getName());
		assertEquals("127.0.0.5", target.getHostname());
		// New targets get port 8000 and the device directory /var/tmp.
		assertEquals("8000", qconnAttribute(target, IQconnTargetConfigurationConstants.PORT));
		assertEquals("/var/tmp", qconnAttribute(target, IQconnTargetConfigurationConstants.TARGET_TMPDIR));
		assertEquals("secret5", PersistedTargetCredentialsProvider.getTargetCredentials(target, false).getPassword());
		assertTrue("the missing key is generated", key.isFile() && new File(key.getPath() + ".pub").isFile());
		assertEquals(List.of(target), actedOn);
		// The registry's connection maps back to the very same descriptor instance.
		assertSame(target, BBTTargetUtil.getBBTTargetDescriptor(TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName("create5")));

		IStatus taken = TestHost.provider().validateTargetName("create5");
		assertEquals("A target with the name create5 already exists.", taken.getMessage());
		// A name containing "/" is rejected, as is a name that is already taken.
		assertFalse(TestHost.provider().validateTargetName("bad/name").isOK());
		assertTrue(TestHost.provider().validateTargetName("free5").isOK());
	}

	@Test
	public void failedCreationLeavesNoProject() throws Exception {
		// Makes sure a key exists, so that creation can fail only through the callback.
		TestHost.sshKey();
		IStatus refused = new Status(IStatus.ERROR, "test", "refused");
		try {
			BBTTargetUtil.createTarget("fail5", "127.0.0.5", null, target -> {
				throw new CoreException(refused);
			}, MONITOR);
			fail();
		} catch (CoreException e) {
			// The callback's own status is passed through unchanged, and neither the project nor
			// the registry entry is left behind.
			assertSame(refused, e.getStatus());
		}
		assertFalse(project("fail5").exists());
		assertNull(TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName("fail5"));

		// A project that exists beforehand, with a file in it, must survive the same failure.
		project("mine5").create(MONITOR);
		project("mine5").open(MONITOR);
		project("mine5").getFile("notes.txt").create(new ByteArrayInputStream(new byte[0]), true, MONITOR);
		try {
			BBTTargetUtil.createTarget("mine5", "127.0.0.5", null, target -> {
				throw new CoreException(refused);
			}, MONITOR);
			fail();
		} catch (CoreException e) {
			assertTrue("a project that was there before stays", project("mine5").getFile("notes.txt").exists());
		}
	}

	@Test
	public void firstRunCreatesTargetForDetectedDevice() throws Exception {
		TestHost.sshKey();
		List<ITarget> targets = new ArrayList<ITarget>();
		// Existing USB targets are deleted first, because detection creates nothing while one
		// exists.
		TestHost.provider().getTargets(targets, MONITOR);
		for (ITarget target : targets) {
			if (target.getType() == TargetType.USB) {
				((BBTTargetDescriptor) target).getProject().delete(true, true, MONITOR);
			}
		}
		// A USB stub on a link-local address and a Wi-Fi stub beside it.
		Device usb7 = new Device("169.254.0.7", "pw7", "0x7007", "10.3.1", "armle-v7").attach();
		usb7.usb = true;
		new Device("127.0.0.7", "pw", "0x7070", "10.3.1", "armle-v7").attach();
		File signingKey = BarSignerTool.HostConfig.INSTANCE.getLocalAppDir().append(BarSignerTool.SIGNING_KEY_FILE).toFile();
		// Without the signing key in the app directory, detection creates no target.
		signingKey.delete();
		BBTTargetUtil.createInitialDevice(MONITOR);
		assertFalse("no signing key, no target", project("usb_7").exists());

		signingKey.createNewFile();
		BBTTargetUtil.createInitialDevice(MONITOR);
		BBTTargetDescriptor usbTarget = BBTTargetUtil.getBBTTargetDescriptor(TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName("usb_7"));
		assertEquals("169.254.0.7", usbTarget.getHostname());
		assertNull(usbTarget.getCredentials());
		assertFalse("only USB devices are asked for", project("127").exists());

		// A device with a saved password is taken at once, and known devices are skipped.
		TestHost.provider().createTarget("saved8", "169.254.0.8", "pw8", MONITOR).getHostname();
		project("saved8").delete(true, true, MONITOR);
		new Device("169.254.0.8", "pw8", "0x8008", "10.3.1", "armle-v7").attach().usb = true;
		BBTTargetUtil.createInitialDevice(MONITOR);
		BBTTargetDescriptor saved = BBTTargetUtil.getBBTTargetDescriptor(TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName("usb_8"));
		assertEquals("pw8", saved.getCredentials().getPassword());

		// Once usb_8 is typed USB, a USB target exists, so the next device is skipped.
		saved.setType(TargetType.USB);
		new Device("169.254.0.9", "pw9", "0x9009", "10.3.1", "armle-v7").attach().usb = true;
		BBTTargetUtil.createInitialDevice(MONITOR);
		assertFalse("a USB target exists already", project("usb_9").exists());
		saved.getProject().delete(true, true, MONITOR);
		usbTarget.getProject().delete(true, true, MONITOR);
	}

	@Test
	public void deviceNames() {
		// A link-local address with no IP gives "usb_" and its last octet; when host equals IP the
		// host is kept; otherwise the first label of the host name is used, and a leading-dot name
		// is kept whole; an empty host throws.
		assertEquals("usb_12", BBTTargetUtil.createDeviceName("169.254.0.12", null));
		assertEquals("192.0.2.5", BBTTargetUtil.createDeviceName("192.0.2.5", "192.0.2.5"));
		assertEquals("tablet", BBTTargetUtil.createDeviceName("tablet.example.org", "192.0.2.5"));
		assertEquals(".hidden", BBTTargetUtil.createDeviceName(".hidden", "192.0.2.5"));
		try {
			BBTTargetUtil.createDeviceName("", null);
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void settingsPersistInTheTargetStore() throws Exception {
		// A new target is not root and has type UNKNOWN.
		BBTTargetDescriptor target = TestHost.target("settings9", new Device("127.0.0.9", "pw9", "0x9", "10.3", "x86"));
		assertFalse(target.isRoot());
		assertEquals(TargetType.UNKNOWN, target.getType());
		target.setRoot(true);
		target.setRTASServer("127.0.0.1");
		target.setRTASUser("rtas-user");
		target.setType(TargetType.SIMULATOR);
		target.setSimulatorId("sim-9");
		target.setSimulatorPath(new File("/sims/nine"));
		target.setHostname("localhost");
		target.getStore().save();

		// A fresh descriptor reading the same project sees every saved setting.
		BBTTargetDescriptor reread = (BBTTargetDescriptor) new BBTTargetDescriptor().init(target.getProject());
		assertTrue(reread.isRoot());
		assertEquals("127.0.0.1", reread.getRTASServer());
		assertEquals("rtas-user", reread.getRTASUser());
		// The RTAS port was never set, so 8000 comes from its default.
		assertEquals(8000, reread.getRTASPort());
		assertEquals(TargetType.SIMULATOR, reread.getType());
		assertEquals("sim-9", reread.getSimulatorId());
		assertEquals(new File("/sims/nine"), reread.getSimulatorPath());
		assertEquals("localhost", reread.getHostname());
		assertEquals(target.getId(), reread.getId());
		assertNotNull(reread.getId());
		assertEquals(TargetConnectionStatus.DISCONNECTED, reread.getConnectionStatus());
		assertTrue(new File(target.getProject().getLocation().toFile(), ".settings/" + QConnCorePlugin.PLUGIN_ID + ".prefs").isFile());

		// A stored type name that matches no TargetType reads as UNKNOWN.
		target.getStore().setPersistentProperty(BBTTargetDescriptor.BBT_TARGET_CONNECTION_TYPE, "CARRIER_PIGEON");
		assertEquals(TargetType.UNKNOWN, target.getType());
	}

	@Test
	public void providerListsBbtTargetsOnly() throws Exception {
		BBTTargetDescriptor target = TestHost.target("list11", new Device("127.0.0.11", "pw", "0x11", "10.3", "x86"));
		ITargetConnection plain = plainTarget("plain11");
		// Only BBT descriptors are listed; the plain qconn target is not.
		List<ITarget> listed = TestHost.provider().getTargetsDetailed(MONITOR);
		assertTrue(listed.contains(target));
		for (ITarget listedTarget : listed) {
			assertTrue(listedTarget instanceof BBTTargetDescriptor);
		}
		assertNull(BBTTargetTargetProvider.getGenericTarget(plain));
		assertNull(BBTTargetTargetProvider.getGenericTarget(null));
		assertEquals(TargetType.UNKNOWN, BBTTargetTargetProvider.getTargetType(plain.getTargetModel()));
		target.setType(TargetType.WIFI);
		assertEquals(TargetType.WIFI, BBTTargetTargetProvider.getTargetType(target.getTargetConnection().getTargetModel()));

		TestHost.provider().setActiveTarget(target);
		assertSame(target, TestHost.provider().getActiveTarget());
		ITargetRegistry registry = TargetCorePlugin.getDefault().getTargetRegistry();
		// Making the plain target active in the registry leaves the provider with no active BBT
		// target.
		registry.setActiveTarget(plain.getTargetModel());
		assertNull("a plain qconn target is no BBT target", TestHost.provider().getActiveTarget());
		// Setting null through the provider also clears the registry's active target.
		TestHost.provider().setActiveTarget(null);
		assertNull(registry.getActiveTarget());
	}

	@Test
	public void changeListenersHearBbtTargetsOnly() throws Exception {
		List<String> heard = new ArrayList<String>();
		ITargetChangeListener listener = new ITargetChangeListener() {
			public void targetAdded(ITarget target) {
				heard.add("added " + ((BBTTargetDescriptor) target).getName());
			}

			public void targetChanged(ITarget target) {
				heard.add("changed " + ((BBTTargetDescriptor) target).getName());
			}

			public void targetRemoved(ITarget target) {
				heard.add("removed " + ((BBTTargetDescriptor) target).getName());
			}

			public void activeTargetChanged(ITarget activeTarget) {
				heard.add("active " + ((BBTTargetDescriptor) activeTarget).getName());
			}
		};
		TestHost.provider().addTargetChangeListener(listener);
		BBTTargetDescriptor target;
		try {
			target = TestHost.target("events11", new Device("127.0.0.12", "pw", "0x12", "10.3", "x86"));
			plainTarget("plain11b");
			TestHost.provider().setActiveTarget(target);
			project("plain11b").delete(true, true, MONITOR);
		} finally {
			TestHost.provider().removeTargetChangeListener(listener);
		}
		target.getProject().delete(true, true, MONITOR);
		// Only the BBT target's addition and activation are heard; the plain target and the
		// deletion made after removing the listener are not.
		assertEquals(List.of("added events11", "active events11"), heard);
		TestHost.provider().setActiveTarget(null);
	}

	@Test
	public void headlessDebugNeedsRecentTargets() throws Exception {
		Device device = new Device("127.0.0.13", "pw13", "0x1313", "10.2.1", "armle-v7").attach();
		BBTTargetDescriptor target = TestHost.target("headless13", device);
		String[][] cases = { { "10.2.1", "For headless debugging, min target version is 10.3 vs 10.2.1 found" }, { "10.3.0", null },
				{ "127.0.2.700", "For headless debugging, min target trunk version is 127.0.2.785 vs 127.0.2.700 found" },
				{ "126.0.0", "For headless debugging, min target trunk version is 127.0.2.785 vs 126.0.0 found" },
				{ "127.0.2.785", null } };
		for (String[] check : cases) {
			device.osVersion = check[0];
			target.refreshDevice(true, MONITOR);
			// The version under test doubles as the assertion message.
			assertEquals(check[0], check[1], BBTTargetUtil.validateHeadlessDebugTargetVer("headless13"));
		}
		// An unknown target name gives null rather than an error message.
		assertNull(BBTTargetUtil.validateHeadlessDebugTargetVer("no-such-target"));
	}
}
