/*
 * Stand-in for the maker's IDE core: an installed SDK runtime.
 */
package com.alrarix.tools.ide.core;

import com.alrarix.tools.utils.ExtendedVersion;

import org.eclipse.core.runtime.IPath;

public class RuntimeDescriptor implements IRuntimeDescriptor {
	private final ExtendedVersion version;
	private final IPath path;
	private final Type type;
	private final Arch arch;
	private final Arch simulatorArch;

	public RuntimeDescriptor(ExtendedVersion version, IPath path, Type type, Arch arch, Arch simulatorArch) {
		this.version = version;
		this.path = path;
		this.type = type;
		this.arch = arch;
		this.simulatorArch = simulatorArch;
	}

	public ExtendedVersion getVersion() {
		return version;
	}

	public IPath getPath() {
		return path;
	}

	public Type getType() {
		return type;
	}

	public Arch getArch() {
		return arch;
	}

	public Arch getSimulatorArch() {
		return simulatorArch;
	}
}
