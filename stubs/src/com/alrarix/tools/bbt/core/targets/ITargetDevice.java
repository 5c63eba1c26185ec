/*
 * Stand-in for the maker's SDK core: a device, known by its unique id.
 */
package com.alrarix.tools.bbt.core.targets;

public interface ITargetDevice {
	Object getUniqueId();
}
