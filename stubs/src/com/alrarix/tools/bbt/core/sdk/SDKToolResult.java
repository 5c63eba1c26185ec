/*
 * Stand-in for the maker's SDK core: the status and output of one SDK tool run.
 */
package com.alrarix.tools.bbt.core.sdk;

import org.eclipse.core.runtime.IStatus;

public class SDKToolResult {
	private final IStatus status;
	private final String output;

	public SDKToolResult(IStatus status, String output) {
		this.status = status;
		this.output = output;
	}

	public IStatus getStatus() {
		return status;
	}

	public String getOutput() {
		return output;
	}
}
