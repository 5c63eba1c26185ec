/*
 * Stand-in for the maker's qconn target plug-in: the attributes of a qconn target.
 */
package com.alrarix.tools.ide.target.qconn.core;

public interface IQconnTargetConfigurationConstants {
	String HOSTNAME = "hostname"; //$NON-NLS-1$
	String PORT = "port"; //$NON-NLS-1$
	String TARGET_TMPDIR = "tmpdir"; //$NON-NLS-1$
}
