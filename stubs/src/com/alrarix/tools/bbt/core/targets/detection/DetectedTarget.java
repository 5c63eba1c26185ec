/*
 * Stand-in for the maker's SDK core: a device found by detection.
 */
package com.alrarix.tools.bbt.core.targets.detection;

public class DetectedTarget {
	private final String ip;

	public DetectedTarget(String ip) {
		this.ip = ip;
	}

	public String getIP() {
		return ip;
	}
}
