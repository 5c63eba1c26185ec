/*
 * Stand-in for the maker's SDK core: detection reports the attached stand-in devices of the asked
 * types, then ends.
 */
package com.alrarix.tools.bbt.core.targets.detection.async;

import com.alrarix.tools.bbt.core.targets.TargetType;
import com.alrarix.tools.bbt.core.targets.detection.DetectedTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import stubs.Device;

public interface IAsyncTargetDetectorRegistry {
	IAsyncTargetDetectorRegistry INSTANCE = (listener, types, monitor) -> {
		List<DetectedTarget> found = new ArrayList<DetectedTarget>();
		for (Device device : Device.ATTACHED) {
			if (types.contains(device.getType())) {
				found.add(new DetectedTarget(device.host));
			}
		}
		listener.update(found);
		listener.done();
	};

	void detectTargets(IAsyncTargetDetector.IAsyncTargetDetectorListener listener, Set<TargetType> types, IProgressMonitor monitor);
}
