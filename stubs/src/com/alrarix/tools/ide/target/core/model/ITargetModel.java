/*
 * Stand-in for the maker's target framework: what is known of a target's system.
 */
package com.alrarix.tools.ide.target.core.model;

import com.alrarix.tools.ide.target.core.ITargetConnection;

import java.util.Map;

public interface ITargetModel {
	ITargetConnection getConnection();

	/** The system's properties, read from the target while connected. */
	Map<String, String> getSystem();
}
