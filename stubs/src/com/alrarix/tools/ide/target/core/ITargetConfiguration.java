/*
 * Stand-in for the maker's target framework: a target's configuration and its type.
 */
package com.alrarix.tools.ide.target.core;

public interface ITargetConfiguration {
	IType getType();

	interface IType {
		ITargetConnectionDelegate getDelegate();
	}
}
