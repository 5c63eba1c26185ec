package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.ide.target.qconn.internal.core.QconnConnectionThread;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConnection;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;

/**
 * The qconn target configuration of a BBT target: its descriptor is a BBTTargetDescriptor and its
 * connections run a BBTTargetConnectionThread.
 */
public class BBTTargetConfiguration extends QconnTargetConfiguration {

	@Override
	protected QconnTargetDescriptor createDescriptor() {
		return new BBTTargetDescriptor();
	}

	/**
	 * Each connection gets a new BBTTargetConnectionThread; callers that cast
	 * getConnectionThread() to that class depend on this override.
	 */
	@Override
	protected QconnConnectionThread createConnectionThread(QconnTargetConnection connection) {
		return new BBTTargetConnectionThread(connection);
	}
}
