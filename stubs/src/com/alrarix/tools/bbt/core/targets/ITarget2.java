/*
 * Stand-in for the maker's SDK core: a target with an id.
 */
package com.alrarix.tools.bbt.core.targets;

public interface ITarget2 extends ITarget {
	String getId();
}
