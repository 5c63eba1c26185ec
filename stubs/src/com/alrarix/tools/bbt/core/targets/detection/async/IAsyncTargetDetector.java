/*
 * Stand-in for the maker's SDK core: the listener of a target detection.
 */
package com.alrarix.tools.bbt.core.targets.detection.async;

import com.alrarix.tools.bbt.core.targets.detection.DetectedTarget;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

public interface IAsyncTargetDetector {
	interface IAsyncTargetDetectorListener {
		void update(Collection<DetectedTarget> detectedTargets);

		void error(IStatus status);

		void done();
	}
}
