/*
 * Stand-in for the maker's SDK core: a target the IDE deploys to.
 */
package com.alrarix.tools.bbt.core.targets;

public interface ITarget {
	String getHostname();

	TargetType getType();
}
