/*
 * Stand-in for the maker's target framework: target connections by name. A connection is added when
 * its configuration is saved and removed when its project is deleted; listeners hear each change.
 */
package com.alrarix.tools.ide.target.core;

import com.alrarix.tools.ide.target.core.model.ITargetModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;

public class TargetRegistry implements ITargetRegistry {
	private final Map<String, ITargetConnection> connections = new ConcurrentHashMap<String, ITargetConnection>();
	private final List<ITargetRegistryListener> listeners = new CopyOnWriteArrayList<ITargetRegistryListener>();
	private ITargetConnection active;

	TargetRegistry() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
			ITargetConnection removed = connections.remove(event.getResource().getName());
			if (removed != null) {
				fire(ITargetRegistryListener::targetRemoved, removed);
			}
		}, IResourceChangeEvent.PRE_DELETE);
	}

	public void addTarget(String name, ITargetConnection connection) {
		connections.put(name, connection);
		fire(ITargetRegistryListener::targetAdded, connection);
	}

	public void fireTargetChanged(ITargetConnection connection) {
		fire(ITargetRegistryListener::targetChanged, connection);
	}

	private void fire(BiConsumer<ITargetRegistryListener, ITargetConnection> event, ITargetConnection connection) {
		for (ITargetRegistryListener listener : listeners) {
			event.accept(listener, connection);
		}
	}

	public ITargetConnection[] getTargets() {
		return connections.values().toArray(new ITargetConnection[0]);
	}

	public ITargetConnection getConnectionByName(String name) {
		return connections.get(name);
	}

	public ITargetModel getTargetModelByName(String name) {
		ITargetConnection connection = connections.get(name);
		return connection == null ? null : connection.getTargetModel();
	}

	public ITargetModel getActiveTarget() {
		return active == null ? null : active.getTargetModel();
	}

	public void setActiveTarget(ITargetModel target) {
		active = target == null ? null : target.getConnection();
		fire(ITargetRegistryListener::activeTargetChanged, active);
	}

	public void addRegistryListener(ITargetRegistryListener listener) {
		listeners.add(listener);
	}

	/** Removes one listener equal to the given one. */
	public void removeRegistryListener(ITargetRegistryListener listener) {
		listeners.remove(listener);
	}
}
