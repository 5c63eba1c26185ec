/*
 * Tests the plug-in inside Equinox: SDK install events keep the runtime registry in step, a
 * stopped bundle stops listening, and the preferences persist and notify listeners. Events are
 * fired through ISDKManager.INSTANCE, and the registry is read back by version string. The tests
 * set preferences back to their defaults afterwards, and the stop test restarts the bundle in a
 * finally block.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferenceChangeEvent;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.bbt.target.core.IBBTTargetPreferenceListener;
import com.alrarix.tools.ide.core.IRuntimeDescriptor;
import com.alrarix.tools.ide.sdk.manager.core.IInstallableSdkComponent;
import com.alrarix.tools.ide.sdk.manager.core.IInstallableSdkComponent.ComponentType;
import com.alrarix.tools.ide.sdk.manager.core.ISDKManager;
import com.alrarix.tools.ide.sdk.manager.core.ISDKManagerListener.Event;
import com.alrarix.tools.ide.sdk.manager.core.ISDKManagerListener.EventType;
import com.alrarix.tools.utils.ExtendedVersion;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** Jobs 1 and 2: the plug-in's start and stop in Equinox, SDK runtimes, and its preferences. */
public class PluginTest extends TestHost {
	private static IInstallableSdkComponent component(ComponentType type, String version) {
		return new IInstallableSdkComponent.Component(type, ExtendedVersion.parseString(version));
	}

	private static IRuntimeDescriptor runtime(String version) {
		// Linear search by version string; the first match wins, and null means not registered.
		for (IRuntimeDescriptor runtime : IRuntimeDescriptor.IRuntimeRegistry.INSTANCE.getRuntimes()) {
			if (runtime.getVersion().toString().equals(version)) {
				return runtime;
			}
		}
		return null;
	}

	private static void fire(EventType type, List<IInstallableSdkComponent> installed, List<IInstallableSdkComponent> uninstalled) {
		ISDKManager.INSTANCE.fireEvent(new Event(type, installed, uninstalled));
	}

	@Test
	public void installEventsKeepTheRuntimeRegistry() {
		// One completed install of three kinds: an API baseline is registered as an NDK, a runtime
		// as RUNTIME_UPDATESITE for all architectures, and a tool not at all.
		fire(EventType.INSTALL_COMPLETE, List.of(component(ComponentType.API_BASELINE, "10.1.0"),
				component(ComponentType.RUNTIME, "10.1.1"), component(ComponentType.TOOL, "10.1.2")), List.of());
		assertEquals(IRuntimeDescriptor.Type.NDK, runtime("10.1.0").getType());
		assertEquals(IRuntimeDescriptor.Type.RUNTIME_UPDATESITE, runtime("10.1.1").getType());
		assertEquals(IRuntimeDescriptor.Arch.ALL, runtime("10.1.1").getArch());
		assertNull("a tool is no runtime", runtime("10.1.2"));

		// A started install is ignored for both its installs and its uninstalls.
		fire(EventType.INSTALL_STARTED, List.of(component(ComponentType.RUNTIME, "10.1.3")), List.of(component(ComponentType.RUNTIME, "10.1.1")));
		assertNull("only completed installs count", runtime("10.1.3"));
		assertTrue(runtime("10.1.1") != null);

		// A completed uninstall removes only the named runtime and leaves 10.1.0.
		fire(EventType.INSTALL_COMPLETE, List.of(), List.of(component(ComponentType.RUNTIME, "10.1.1")));
		assertNull(runtime("10.1.1"));
		assertTrue(runtime("10.1.0") != null);
	}

	@Test
	public void stoppedPluginHearsNoEvent() throws Exception {
		Bundle bundle = BBTTargetCore.getDefault().getBundle();
		assertEquals(BBTTargetCore.PLUGIN_ID, bundle.getSymbolicName());
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// While stopped, the default instance is null and install events change nothing; the
		// finally block restarts the bundle so later tests find it active.
		bundle.stop();
		try {
			assertNull(BBTTargetCore.getDefault());
			fire(EventType.INSTALL_COMPLETE, List.of(component(ComponentType.RUNTIME, "10.1.4")), List.of());
			assertNull(runtime("10.1.4"));
		} finally {
			bundle.start();
		}
		// After the restart the plug-in listens again.
		fire(EventType.INSTALL_COMPLETE, List.of(component(ComponentType.RUNTIME, "10.1.5")), List.of());
		assertTrue(runtime("10.1.5") != null);
	}

	@Test
	public void flagsPersistAndNotifyListeners() throws Exception {
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		IBBTTargetPreferenceListener listener = (BBTTargetPreferenceChangeEvent event) -> heard.add(event.getPreferenceKey());
		BBTTargetPreferences.addListener(listener);
		// The listener is added twice, but each key is heard once, so a repeated add does not
		// register twice.
		BBTTargetPreferences.addListener(listener);
		try {
			BBTTargetPreferences.setIgnoreAPILevelMismatch(true);
			BBTTargetPreferences.setDebugWithSymbolsMismatch(true);
			assertTrue(BBTTargetPreferences.isIgnoreAPILevelMismatch());
			assertTrue(BBTTargetPreferences.isDebugWithSymbolsMismatch());
			assertEquals(List.of(BBTTargetPreferences.IGNORE_BASELINE_MISMATCH_KEY, BBTTargetPreferences.DEBUG_WITH_SYMBOLS_MISMATCH_KEY), heard);
			// The flags are written to the instance-scope preferences file under the workspace
			// metadata.
			File prefs = new File(TestHost.AREA, "workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/" + BBTTargetCore.PLUGIN_ID + ".prefs");
			String saved = Files.readString(prefs.toPath());
			assertTrue(saved, saved.contains("ignoreBaselineMismatch=true") && saved.contains("debugWithSymbolsMismatch=true"));
		} finally {
			BBTTargetPreferences.removeListener(listener);
		}
		BBTTargetPreferences.setIgnoreAPILevelMismatch(false);
		assertFalse(BBTTargetPreferences.isIgnoreAPILevelMismatch());
		// After removal the list stays at the two keys heard before.
		assertEquals("a removed listener hears nothing", 2, heard.size());
		BBTTargetPreferences.setDebugWithSymbolsMismatch(false);
	}

	@Test
	public void sshKeyPathDefaultsToTheSdkAppDir() {
		String appDir = BarSignerTool.HostConfig.INSTANCE.getLocalAppDir().toOSString();
		// The default key is "bbt_id_rsa" in the SDK's local app directory.
		assertEquals(new File(appDir, "bbt_id_rsa").getPath(), BBTTargetPreferences.getDefaultSSHKeyPath());
		assertEquals(BBTTargetPreferences.getDefaultSSHKeyPath(), BBTTargetPreferences.getSSHKeyPath());
		assertTrue(BBTTargetPreferences.isUsingDefaultPath());

		BBTTargetPreferences.setSSHKeyPath("/keys/mine");
		try {
			assertFalse(BBTTargetPreferences.isUsingDefaultPath());
			assertEquals("/keys/mine", BBTTargetPreferences.getSSHKeyPath());
			// The public key path is always the private path plus ".pub".
			assertEquals("/keys/mine.pub", BBTTargetPreferences.getSSHPublicKeyPath());
		} finally {
			// null brings back the default path.
			BBTTargetPreferences.setSSHKeyPath(null);
		}
		assertTrue(BBTTargetPreferences.isUsingDefaultPath());
		assertEquals(BBTTargetPreferences.getDefaultSSHKeyPath() + ".pub", BBTTargetPreferences.getSSHPublicKeyPath());
	}
}
