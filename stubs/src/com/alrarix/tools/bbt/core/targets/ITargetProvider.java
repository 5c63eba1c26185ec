/*
 * Stand-in for the maker's SDK core: the plug-in that lists targets and their devices.
 */
package com.alrarix.tools.bbt.core.targets;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ITargetProvider {
	IStatus getTargets(List<ITarget> results, IProgressMonitor monitor);

	ITargetDevice getTargetDevice(Object uniqueId);
}
