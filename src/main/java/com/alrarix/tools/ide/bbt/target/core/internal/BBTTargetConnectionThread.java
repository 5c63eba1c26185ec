package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.credentials.PersistedTargetCredentialsProvider;
import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentialsProviderRegistry;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;
import com.alrarix.tools.bbt.qconndoor.settings.RTASCredentials;
import com.alrarix.tools.bbt.qconndoor.settings.RTASSetting;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnConnectionThread;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Connection thread that sets up a secure target connection before the qconn session can be used.
 */
public class BBTTargetConnectionThread extends QconnConnectionThread {
	private BBTTargetDescriptor descriptor = null;
	private ISecureTargetConnection currentConnection = null;

	public BBTTargetConnectionThread(QconnTargetConnection connection) {
		super(connection);
		ITargetConfiguration targetConfiguration = connection.getTargetConfiguration();
		if (targetConfiguration instanceof BBTTargetConfiguration) {
			BBTTargetConfiguration bbtTargetConfiguration = (BBTTargetConfiguration) targetConfiguration;
		
			descriptor = (BBTTargetDescriptor) bbtTargetConfiguration.getDescriptor();
		}
		// Fails fast at construction so later methods can rely on a non-null descriptor.
		if (descriptor == null) {
			throw new IllegalArgumentException(
					"Invalid connection, could not determine BBT target descriptor from connection"); //$NON-NLS-1$
		}
	}
	
	@Override
	protected synchronized IStatus initializeConnectionRequirements() {
		// Reuses a live connection, making repeated initialization calls cheap.
		if (currentConnection != null && currentConnection.isConnected()) {
			return Status.OK_STATUS;
		}
		// A stopped plug-in has no preference store, so the preference lookups below could not
		// run.
		if (BBTTargetCore.getDefault() == null) {
			return ITargetConnection.CONNECTION_LOST;
		}
		connectionStatus = ITargetConnection.CONNECT_IN_PROGRESS;
		// Only persisted credentials are used; missing ones cancel instead of failing.
		ITargetCredentials credentials = PersistedTargetCredentialsProvider.getTargetCredentials(descriptor, false);
		if (credentials == null) {
			return new Status(IStatus.CANCEL, "com.alrarix.tools.bbt.core", "credentials required"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ISecureTargetSetting targetSetting = ISettingsManager.INSTANCE.addTargetSetting(
				descriptor.getHostname(), 4455, 2, credentials.getPassword(), false);
		// After a successful preConnect, every early return must call abortPreConnect to release
		// it.
		boolean preConnectSuccessful = IConnectionRegistry.INSTANCE.preConnect(
				targetSetting, false);
		if (!preConnectSuccessful) {
			// A failure after an earlier connection is reported as a lost connection rather than a
			// first-attempt error.
			if (wasConnected()) {
				return ITargetConnection.CONNECTION_LOST;
			}
			return new Status(IStatus.CANCEL, TargetCorePlugin.getUniqueIdentifier(),-1,
					"Unable to connect.  Ensure USB cable or Wi-Fi is connected, IP address is correct, and development mode is enabled.", null); //$NON-NLS-1$
		}
		String publicKeyPath = BBTTargetPreferences.getSSHPublicKeyPath();

		File publicKeyFile = new File(publicKeyPath);
		if (!publicKeyFile.exists()) {
			IConnectionRegistry.INSTANCE.abortPreConnect(targetSetting);
			return new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", "SSH key does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		byte[] sshKey = null;
		FileInputStream is = null;
		try {
			// The whole file is sized into one buffer; files over 2 GB would overflow the int
			// cast.
			sshKey = new byte[(int) publicKeyFile.length()];
			is = new FileInputStream(publicKeyFile);
			is.read(sshKey);
			is.close();
		} catch (Exception e) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
				}
			}
			IConnectionRegistry.INSTANCE.abortPreConnect(targetSetting);
			return new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", "unable to load SSH key", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		IRTASSetting rtasSetting = null;
		// Root targets additionally need RTAS credentials registered before the connection is
		// created.
		if (this.descriptor.isRoot()) {
			rtasSetting = new RTASSetting(this.descriptor.getRTASServer(), this.descriptor.getRTASPort());
			IRTASCredentialsProviderRegistry.INSTANCE.setCredentials(rtasSetting, new RTASCredentials(
					this.descriptor.getRTASUser(), RIMNETCredentialsProvider.INSTANCE.getTargetCredentials(this.descriptor, false)));
		}

		try {
			currentConnection = IConnectionRegistry.INSTANCE.createConnectionToTarget(targetSetting,
					sshKey, false, rtasSetting);
			return Status.OK_STATUS;
		} catch (Exception e) {
			IConnectionRegistry.INSTANCE.abortPreConnect(targetSetting);
			int type = IStatus.ERROR;
			String message = e.getLocalizedMessage();
			// Status codes distinguish outcomes: 1 generic, 3 bad password, 4 device locked after
			// too many attempts; the backoff case keeps 1.
			int rc = 1;
			if (message != null) {
				if (e instanceof SecureTargetConnectionException) {
					// Order matters: an authentication message is classified first, so a message
					// also matching later checks stays an auth failure.
					if (looksLikeAuthenticationFailure(e)) {
						type = IStatus.CANCEL;
						rc = 3;
						message += "  Please re-enter your password and try again."; //$NON-NLS-1$
					} else if(looksLikeBackoffPeriod(e)) {
						type = IStatus.CANCEL;
						message += "  Possibly due to the device's 10 second backoff period since last connection, please try again."; //$NON-NLS-1$
					} else if (looksLikeMaxAttempts(e)) {
						type = IStatus.CANCEL;
						rc = 4;
						message += "  Please unlock using device screen, then try again."; //$NON-NLS-1$
					}
				}
			} else {
				// Without a message the exception class name is used so the status is never blank.
				message = e.getClass().getSimpleName();
			}
			return new Status(type, "com.alrarix.tools.bbt.core", rc, message, e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Examine the reported message of the provided <code>Exception</code>
	 *  and determine if the cause is likely a failed authentication attempt.
	 *  
	 *  THIS IS A BANDAID SOLUTION UNTIL THE CAUSE CAN BE DETERMINED FROM
	 *  THE EXCEPTION RETURNED FROM THE CONNECTION ATTEMPT
	 * 
	 * @param e The exception to examine.
	 * @return <code>true</code> if the cause of the connection failure is
	 *  determined to be a failed authentication attempt, otherwise <code>false</code>
	 */
	@Deprecated
	private boolean looksLikeAuthenticationFailure(Exception e) {
		boolean result = false;
		String message = e.getMessage();
		if (message != null) {
			// Matching is case-insensitive here, unlike looksLikeMaxAttempts, which is
			// case-sensitive.
			message = message.toLowerCase();
			result = message.contains("password you provided is incorrect") || //$NON-NLS-1$
					(message.contains("connection refused") && message.contains("device password")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/**
	 * Examine the reported message of the provided <code>Exception</code>
	 *  and determine if the cause is likely the device refusing connections
	 *  during its backoff period since the last connection.
	 *  
	 *  THIS IS A BANDAID SOLUTION UNTIL THE CAUSE CAN BE DETERMINED FROM
	 *  THE EXCEPTION RETURNED FROM THE CONNECTION ATTEMPT
	 * 
	 * @param e The exception to examine.
	 * @return <code>true</code> if the connection was refused, otherwise <code>false</code>
	 */
	@Deprecated
	private boolean looksLikeBackoffPeriod(Exception e) {
		String message = e.getMessage();
		return message != null && message.toLowerCase().contains("connection refused"); //$NON-NLS-1$
	}

	/**
	 * Examine the reported message of the provided <code>Exception</code>
	 *  and determine if the cause is due to too many authentication attempts failing.
	 *  
	 *  THIS IS A BANDAID SOLUTION UNTIL THE CAUSE CAN BE DETERMINED FROM
	 *  THE EXCEPTION RETURNED FROM THE CONNECTION ATTEMPT
	 * 
	 * @param e The exception to examine.
	 * @return <code>true</code> if the cause of the connection status failure is
	 *  determined to be the device has received too many failed authentications
	 *  and the cause is not due to a specific failed authentication attempt,
	 *  otherwise <code>false</code>
	 */
	@Deprecated
	private boolean looksLikeMaxAttempts(Exception e) {
		String message = e.getMessage();
		if (message != null && message.contains("Maximum number of attempts exceeded")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	@Override
	protected synchronized void maintainConnectionRequirements() {
		if (currentConnection != null) {
			currentConnection.keepAlive();
		}
	}
	
	@Override
	protected synchronized void disposeConnectionRequirements() {
		if (currentConnection != null) {
			currentConnection.close();
			currentConnection = null;
		}
	}

	public synchronized void resetFlags() {
		// Compares by identity, so only the shared OK_STATUS instance keeps its state; any other
		// status is reset to NOT_CONNECTED.
		if (connectionStatus != Status.OK_STATUS) {
			connectionStatus = ITargetConnection.NOT_CONNECTED;
		}
	}
}
