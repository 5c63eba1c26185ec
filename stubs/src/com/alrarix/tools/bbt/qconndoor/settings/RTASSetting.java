/*
 * Stand-in for the maker's secure device connection: an RTAS server and its port.
 */
package com.alrarix.tools.bbt.qconndoor.settings;

public record RTASSetting(String server, int port) implements IRTASSetting {
}
