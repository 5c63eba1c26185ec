/*
 * Stand-in for the maker's secure device connection: a user's credentials for an RTAS server.
 */
package com.alrarix.tools.bbt.qconndoor.settings;

import com.alrarix.tools.bbt.core.targets.ITargetCredentials;

public record RTASCredentials(String user, ITargetCredentials credentials) {
}
