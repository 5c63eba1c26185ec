/*
 * Stand-in for the maker's SDK core: a target provider that reports target changes.
 */
package com.alrarix.tools.bbt.core.targets;

import org.eclipse.core.runtime.CoreException;

public interface ITargetProvider2 extends ITargetProvider {
	void addTargetChangeListener(ITargetChangeListener listener);

	void removeTargetChangeListener(ITargetChangeListener listener);

	/** Extra work done on a target while it is created. */
	interface ITargetRunnable {
		void run(ITarget target) throws CoreException;
	}
}
