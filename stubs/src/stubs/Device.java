/*
 * Stand-in for the tablets and simulators themselves: the devices attached to this machine, which
 * the stand-in deployer, detector and secure connection read. Tests and runs attach them.
 */
package stubs;

import com.alrarix.tools.bbt.core.targets.TargetType;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.settings.RTASCredentials;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Device {
	public static final List<Device> ATTACHED = new CopyOnWriteArrayList<Device>();

	public final String host;
	public String password;
	public String pin;
	public String osVersion;
	public String modelName;
	public String modelFullName;
	public String modelFamily;
	/** PRODUCTION, DEVELOPMENT or SIMULATOR */
	public String hardwareType = "PRODUCTION"; //$NON-NLS-1$
	/** armle-v7, x86, or null where the device does not tell */
	public String cpu;
	public boolean usb;
	/** Failed logins after which the device refuses every login until it is unlocked. */
	public int maxAttempts = 5;
	public int failedAttempts;
	/** How long after a link is closed the device refuses a new one. */
	public long backoffMillis;
	private long closedAt;
	public byte[] sshKey;
	public RTASCredentials rootCredentials;
	public int keepAlives;
	/** Held from a pre-connect until the link is made or the pre-connect is aborted. */
	public boolean preConnected;
	public boolean connected;

	public Device(String host, String password, String pin, String osVersion, String cpu) {
		this.host = host;
		this.password = password;
		this.pin = pin;
		this.osVersion = osVersion;
		this.cpu = cpu;
	}

	public Device attach() {
		ATTACHED.add(this);
		return this;
	}

	/** The attached device at this host name or address, or null. */
	public static Device find(String hostname) {
		for (Device device : ATTACHED) {
			if (device.host.equals(hostname)) {
				return device;
			}
		}
		for (Device device : ATTACHED) {
			try {
				if (InetAddress.getByName(device.host).equals(InetAddress.getByName(hostname))) {
					return device;
				}
			} catch (UnknownHostException e) {
				// another device
			}
		}
		return null;
	}

	public TargetType getType() {
		return "SIMULATOR".equals(hardwareType) ? TargetType.SIMULATOR : usb ? TargetType.USB : TargetType.WIFI; //$NON-NLS-1$
	}

	/** The device's info as the deployer lists it. */
	public String listInfo() {
		StringBuilder info = new StringBuilder();
		String[][] values = { { "devicepin", pin }, { "osversion", osVersion }, { "modelname", modelName }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{ "modelfullname", modelFullName }, { "modelfamily", modelFamily }, { "hardwaretype", hardwareType } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String[] value : values) {
			if (value[1] != null) {
				info.append(value[0]).append("::").append(value[1]).append('\n'); //$NON-NLS-1$
			}
		}
		return info.toString();
	}

	public synchronized ISecureTargetConnection open(String password, byte[] key, RTASCredentials root) throws SecureTargetConnectionException {
		if (System.currentTimeMillis() < closedAt + backoffMillis) {
			throw new SecureTargetConnectionException("Connection refused by " + host + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (failedAttempts >= maxAttempts) {
			throw new SecureTargetConnectionException("Maximum number of attempts exceeded."); //$NON-NLS-1$
		}
		if (!this.password.equals(password)) {
			failedAttempts++;
			throw new SecureTargetConnectionException("The password you provided is incorrect."); //$NON-NLS-1$
		}
		failedAttempts = 0;
		preConnected = false;
		sshKey = key;
		rootCredentials = root;
		connected = true;
		return new ISecureTargetConnection() {
			public boolean isConnected() {
				return connected;
			}

			public void keepAlive() {
				keepAlives++;
			}

			public void close() {
				connected = false;
				closedAt = System.currentTimeMillis();
			}
		};
	}
}
