/*
 * Stand-in for the maker's SDK core: the credentials of a target.
 */
package com.alrarix.tools.bbt.core.targets;

public interface ITargetCredentials {
	String getPassword();
}
