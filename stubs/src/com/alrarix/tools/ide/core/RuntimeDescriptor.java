/*
 * Stand-in for the maker's IDE core: an installed SDK runtime. Its path and simulator arch are taken
 * but not kept: nothing reads them.
 */
package com.alrarix.tools.ide.core;

import com.alrarix.tools.utils.ExtendedVersion;

import org.eclipse.core.runtime.IPath;

public class RuntimeDescriptor implements IRuntimeDescriptor {
	private final ExtendedVersion version;
	private final Type type;
	private final Arch arch;

	public RuntimeDescriptor(ExtendedVersion version, IPath path, Type type, Arch arch, Arch simulatorArch) {
		this.version = version;
		this.type = type;
		this.arch = arch;
	}

	public ExtendedVersion getVersion() {
		return version;
	}

	public Type getType() {
		return type;
	}

	public Arch getArch() {
		return arch;
	}
}
