/*
 * Stand-in for the maker's SDK core.
 */
package com.alrarix.tools.bbt.core.targets;

public enum TargetConnectionStatus { CONNECTED, DISCONNECTED }
