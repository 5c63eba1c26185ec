/*
 * Stand-in for the maker's SDK core: how a target is reached.
 */
package com.alrarix.tools.bbt.core.targets;

public enum TargetType { UNKNOWN, USB, WIFI, SIMULATOR }
