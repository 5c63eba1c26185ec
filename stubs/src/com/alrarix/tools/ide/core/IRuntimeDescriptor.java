/*
 * Stand-in for the maker's IDE core: an SDK runtime and the registry that lists them.
 */
package com.alrarix.tools.ide.core;

import com.alrarix.tools.utils.ExtendedVersion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IRuntimeDescriptor {
	enum Type { NDK, RUNTIME_UPDATESITE }

	enum Arch { ALL, NONE, X86, ARMLE }

	ExtendedVersion getVersion();

	Type getType();

	Arch getArch();

	interface IRuntimeRegistry {
		IRuntimeRegistry INSTANCE = new IRuntimeRegistry() {
			private final List<IRuntimeDescriptor> runtimes = new CopyOnWriteArrayList<IRuntimeDescriptor>();

			public void addRuntime(IRuntimeDescriptor runtime) {
				runtimes.add(runtime);
			}

			public void removeRuntime(ExtendedVersion version) {
				runtimes.removeIf(runtime -> runtime.getVersion().compareTo(version) == 0);
			}

			public List<IRuntimeDescriptor> getRuntimes() {
				return runtimes;
			}
		};

		void addRuntime(IRuntimeDescriptor runtime);

		void removeRuntime(ExtendedVersion version);

		List<IRuntimeDescriptor> getRuntimes();
	}
}
