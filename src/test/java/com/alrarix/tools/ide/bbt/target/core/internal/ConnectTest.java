/*
 * Tests for device discovery over a loopback HTTP server, SSH key validation, host resolution and
 * the qconn connection of BBT targets, run against stub devices attached on distinct loopback
 * addresses. Each test builds its own Device with its own address and PIN, and connection tests
 * build a target for it through TestHost. The static discoveryResponse is read by the server
 * handler on every request, so a test can change the answer without starting a new server.
 * keepAliveMillis is a static on QconnConnectionThread that the keep-alive test lowers and then
 * sets back to 1000.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrarix.tools.bbt.core.targets.DevicePIN;
import com.alrarix.tools.bbt.core.targets.TargetConnectionStatus;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnConnectionThread;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConnection;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

import stubs.Device;

/** Jobs 3, 4, 7 and 8: device discovery, SSH keys, the host check and the secure connection. */
public class ConnectTest extends TestHost {
	/**
	 * The handler reads this field at request time instead of capturing it, so assigning it
	 * changes what an already running server returns; every server started here shares it.
	 */
	private static String discoveryResponse;

	/** Serves the discovery response on loopback; answers the host and port. */
	private static String discovery(String xml) throws IOException {
		discoveryResponse = xml;
		// Port 0 lets the system pick a free port, and backlog 0 asks for the system default, so
		// parallel servers never clash on a fixed port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/discovery.cgi", exchange -> {
			// The body is rebuilt on every request from the current field value.
			byte[] body = discoveryResponse.getBytes(StandardCharsets.UTF_8);
			// Passing the exact length sends a fixed-length body rather than a chunked one.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void discoveryReadsTheDeviceCharacteristics() throws Exception {
		String host = discovery("<RimTabletResponse><DeviceCharacteristics><BbPin>0x2FF</BbPin><DeviceName>Tablet</DeviceName>"
				+ "<PlatformVersion>10.3.1</PlatformVersion></DeviceCharacteristics></RimTabletResponse>");
		BBTDeviceDiscoveryData data = BBTDeviceDiscovery.getInstance().getData(host);
		assertEquals("0x2FF", data.getBbPin());
		assertEquals("Tablet", data.getDeviceName());
		assertEquals("10.3.1", data.getPlatformVersion());

		// A root element other than RimTabletResponse makes getData answer null instead of
		// failing.
		discoveryResponse = "<OtherResponse><DeviceCharacteristics/></OtherResponse>";
		assertNull(BBTDeviceDiscovery.getInstance().getData(host));
		// Two DeviceCharacteristics elements also give null, so the parser accepts exactly one.
		discoveryResponse = "<RimTabletResponse><DeviceCharacteristics/><DeviceCharacteristics/></RimTabletResponse>";
		assertNull(BBTDeviceDiscovery.getInstance().getData(host));

		int closedPort;
		// Binding to port 0 and closing the socket at once yields a port that is very likely
		// unbound, so a request there is refused and getData must throw IOException.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			BBTDeviceDiscovery.getInstance().getData("127.0.0.1:" + closedPort);
			fail();
		} catch (IOException e) {
			// nobody listens there
		}
	}

	private static String keyCheck(String path) {
		return BBTTargetUtil.isKeyValid(path).getMessage();
	}

	private static String writeKey(KeyPair pair, String name) throws IOException {
		String path = new File(TestHost.AREA, name).getPath();
		pair.writePrivateKey(path);
		// The public key goes to the private path plus ".pub" with an empty comment, which is the
		// pairing isKeyValid checks for.
		pair.writePublicKey(path + ".pub", "");
		return path;
	}

	@Test
	public void generatedKeysAreValidAndPrivate() throws Exception {
		String key = TestHost.sshKey();
		assertTrue(BBTTargetUtil.isKeyValid(key).isOK());
		// The generated private key must be owner read-write only, while the public key is also
		// readable by group and others.
		assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(new File(key).toPath()));
		assertEquals(PosixFilePermissions.fromString("rw-r--r--"), Files.getPosixFilePermissions(new File(key + ".pub").toPath()));

		// The cases below step through each failure in turn: a missing file, a missing ".pub", a
		// non-RSA key, an RSA key that is too short, and content that is not a key at all.
		assertEquals("The key you have provided does not exist.", keyCheck(key + ".missing"));
		File lone = new File(TestHost.AREA, "lone_rsa");
		// A copy of the private key without a ".pub" beside it.
		Files.copy(new File(key).toPath(), lone.toPath());
		assertEquals("The key you have provided does not have a corresponding public key.", keyCheck(lone.getPath()));
		JSch jsch = new JSch();
		assertEquals("The provided key is not of type RSA.", keyCheck(writeKey(KeyPair.genKeyPair(jsch, KeyPair.DSA), "id_dsa")));
		// A 2048-bit RSA key falls below the required 4096 bits.
		assertEquals("The provided key does not meet the minimum key length of 4096-bits.",
				keyCheck(writeKey(KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048), "short_rsa")));
		File junk = new File(TestHost.AREA, "junk_rsa");
		Files.writeString(junk.toPath(), "no key");
		Files.writeString(new File(junk.getPath() + ".pub").toPath(), "no key");
		assertEquals("The key you have provided is not a valid key,", keyCheck(junk.getPath()));
	}

	@Test
	public void hostCheckResolvesAndAsksTheDevice() throws Exception {
		new Device("127.0.0.1", "pw7", "0x707", "10.3.1", "armle-v7").attach();
		assertEquals("localhost", BBTTargetUtil.resolveTargetHost("localhost", MONITOR));
		assertEquals("localhost", BBTTargetUtil.resolveTargetHostAndCheck("127.0.0.1", "pw7", MONITOR));
		// DevicePIN.fromHexString("707") equals the stub's PIN 0x707.
		assertEquals(DevicePIN.fromHexString("707"), BBTTargetUtil.getDeviceInfo("localhost", "pw7", MONITOR).getDevicePIN());
		try {
			// A wrong password surfaces as a CoreException whose message carries the device's
			// "wrong password" text.
			BBTTargetUtil.resolveTargetHostAndCheck("localhost", "wrong", MONITOR);
			fail();
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("wrong password"));
		}
		try {
			// The .invalid top-level domain is reserved, so this lookup is expected to throw
			// UnknownHostException.
			BBTTargetUtil.resolveTargetHost("no-such-host.invalid", MONITOR);
			fail();
		} catch (UnknownHostException e) {
			// expected
		}
	}

	/**
	 * Returns the message of the CoreException the connect throws; the return after fail() is
	 * there only for the compiler, because fail() throws.
	 */
	private static String connectError(BBTTargetDescriptor target) {
		try {
			BBTTargetUtil.connectToTarget(target, MONITOR);
			fail();
			return null;
		} catch (CoreException e) {
			return e.getMessage();
		}
	}

	private static QconnTargetConnection connection(BBTTargetDescriptor target) {
		// The cast holds because BBTTargetConfiguration extends the qconn configuration.
		return (QconnTargetConnection) target.getTargetConnection();
	}

	/** The status the delegate reports, which is that of the connection thread. */
	private static IStatus threadStatus(BBTTargetDescriptor target) {
		ITargetConnection connection = target.getTargetConnection();
		// Reaches the status through the configuration type's delegate, the same path the rest of
		// the IDE uses.
		return connection.getTargetConfiguration().getType().getDelegate().getConnectionStatus(connection);
	}

	@Test
	public void connectSendsTheKeyAndKeepsTheLinkAlive() throws Exception {
		// A 20 ms interval makes a keep-alive arrive within moments; the last line of the test
		// sets it back to 1000.
		QconnConnectionThread.keepAliveMillis = 20;
		Device device = new Device("127.0.0.20", "pw20", "0x2020", "10.3.1", "armle-v7").attach();
		BBTTargetDescriptor target = TestHost.target("connect8", device);
		BBTTargetUtil.connectToTarget(target.getTargetConnection(), MONITOR);
		assertEquals(TargetConnectionStatus.CONNECTED, target.getConnectionStatus());
		// The device must have received exactly the bytes of the configured public key file.
		assertArrayEquals(Files.readAllBytes(new File(BBTTargetPreferences.getSSHPublicKeyPath()).toPath()), device.sshKey);
		// A target that is not root sends no RTAS credentials.
		assertNull("no root, no RTAS", device.rootCredentials);
		assertEquals("the connected target read its device", DevicePIN.fromHexString("2020"), target.getDevice().getUniqueId());
		// This overload is called on a target that is already connected, with the flag set.
		BBTTargetUtil.connectToTarget(target, MONITOR, true);
		// Polls every 10 ms until the stub counts a keep-alive; there is no time limit, so a link
		// that never sends one blocks here.
		while (device.keepAlives == 0) {
			Thread.sleep(10);
		}
		((BBTTargetConnectionThread) connection(target).getConnectionThread()).resetFlags();
		assertSame(Status.OK_STATUS, threadStatus(target));
		connection(target).disconnect();
		assertFalse(device.connected);
		assertEquals(TargetConnectionStatus.DISCONNECTED, target.getConnectionStatus());
		QconnConnectionThread.keepAliveMillis = 1000;
	}

	@Test
	public void rootTargetsConnectThroughRtas() throws Exception {
		Device device = new Device("127.0.0.21", "pw21", "0x2121", "10.3.1", "armle-v7").attach();
		BBTTargetDescriptor target = TestHost.target("root8", device);
		// A root target connects through the RTAS server as the user set here.
		target.setRoot(true);
		target.setRTASServer("127.0.0.1");
		target.setRTASUser("rtas-user");
		// The password is stored under the prefix plus the user name, the key
		// RIMNETCredentialsProvider reads.
		BBTTargetCore.getDefault().getPreferenceStore().put(RIMNETCredentialsProvider.RIMNET_PASSWORD_PREF + "rtas-user", "rimnet-pw");
		BBTTargetUtil.connectToTarget(target, MONITOR);
		// The stub records which RTAS user and password were presented.
		assertEquals("rtas-user", device.rootCredentials.user());
		assertEquals("rimnet-pw", device.rootCredentials.credentials().getPassword());
		connection(target).disconnect();
	}

	@Test
	public void failedConnectionsSayWhy() throws Exception {
		Device device = new Device("127.0.0.22", "pw22", "0x2222", "10.3.1", "armle-v7").attach();
		BBTTargetDescriptor target = TestHost.target("fail8", device);
		// Changing the stub's password makes the saved pw22 wrong.
		device.password = "changed";
		assertEquals("Unable to connect: The password you provided is incorrect.  Please re-enter your password and try again.",
				connectError(target));
		// Each thread status code is paired with a message: 3 here for the wrong password, 4 below
		// for too many attempts and 1 for the backoff.
		assertEquals(3, threadStatus(target).getCode());
		// The pre-connect taken on the device must be released after the failure.
		assertFalse("the pre-connect is released", device.preConnected);
		try {
			// With the flag set, the code-3 failure is checked against the device once more, so
			// the message ends with the device's own text.
			BBTTargetUtil.connectToTarget(target, MONITOR, true);
			fail();
		} catch (CoreException e) {
			assertTrue("code 3 asks the device once more", e.getMessage().endsWith("wrong password"));
		}
		((BBTTargetConnectionThread) connection(target).getConnectionThread()).resetFlags();
		// resetFlags returns the status to NOT_CONNECTED.
		assertSame(ITargetConnection.NOT_CONNECTED, threadStatus(target));

		// Setting the stub's attempt count to its maximum produces the lock-out message.
		device.failedAttempts = device.maxAttempts;
		assertTrue(connectError(target).endsWith("Maximum number of attempts exceeded.  Please unlock using device screen, then try again."));
		assertEquals(4, threadStatus(target).getCode());

		device.failedAttempts = 0;
		device.password = "pw22";
		BBTTargetUtil.connectToTarget(target, MONITOR);
		// The stub's backoff is set after a successful connect, so the reconnect right after the
		// disconnect is refused.
		device.backoffMillis = 60000;
		connection(target).disconnect();
		assertTrue(connectError(target).endsWith("Possibly due to the device's 10 second backoff period since last connection, please try again."));
		assertEquals(1, threadStatus(target).getCode());

		// This device is never attached, so its target has never had a connection.
		BBTTargetDescriptor gone = TestHost.target("gone8", new Device("127.0.0.24", "pw24", "0x24", "10.3", "x86"));
		// Detaching every stub makes the target that was connected before report a lost
		// connection, while the never-connected one asks for the cable or Wi-Fi.
		Device.ATTACHED.clear();
		assertEquals("once connected, a missing device is a lost connection", "Unable to connect: Connection lost", connectError(target));
		assertTrue(connectError(gone).startsWith("Unable to connect: Unable to connect.  Ensure USB cable or Wi-Fi is connected"));

		// A null password leaves no saved credentials, and the connect then fails before reaching
		// the device.
		BBTTargetDescriptor unsaved = TestHost.target("nopassword8", new Device("127.0.0.23", null, "0x23", "10.3", "x86"));
		assertEquals("Unable to launch without credentials", connectError(unsaved));
	}
}
