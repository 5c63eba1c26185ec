/*
 * Stand-in for the maker's SDK manager: the listener of install events and the event itself.
 */
package com.alrarix.tools.ide.sdk.manager.core;

import java.util.List;

public interface ISDKManagerListener {
	enum EventType { INSTALL_STARTED, INSTALL_COMPLETE }

	void handleEvent(Event event);

	class Event {
		private final EventType type;
		private final List<IInstallableSdkComponent> installed;
		private final List<IInstallableSdkComponent> uninstalled;

		public Event(EventType type, List<IInstallableSdkComponent> installed, List<IInstallableSdkComponent> uninstalled) {
			this.type = type;
			this.installed = installed;
			this.uninstalled = uninstalled;
		}

		public EventType getType() {
			return type;
		}

		public List<IInstallableSdkComponent> getComponentsInstalled() {
			return installed;
		}

		public List<IInstallableSdkComponent> getComponentsUninstalled() {
			return uninstalled;
		}
	}
}
