/*
 * Stand-in for the SDK's packaging tool: reads META-INF/MANIFEST.MF out of a BAR file (a zip).
 */
package com.alrarix.tools.bbt.core.packaging;

import com.alrarix.tools.bbt.core.sdk.SDKToolResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class AbstractBarPackagerTool {
	public SDKToolResult parseBarManifest(String bar, File workingDir, IProgressMonitor monitor) {
		try (ZipFile zip = new ZipFile(bar)) {
			ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF"); //$NON-NLS-1$
			if (entry == null) {
				return new SDKToolResult(new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", "No manifest in " + bar), ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return new SDKToolResult(Status.OK_STATUS, new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return new SDKToolResult(new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", e.getMessage(), e), ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static Map<String, String> parseManifestResult(SDKToolResult result) {
		Map<String, String> values = new HashMap<String, String>();
		try {
			Manifest manifest = new Manifest(new ByteArrayInputStream(result.getOutput().getBytes(StandardCharsets.UTF_8)));
			manifest.getMainAttributes().forEach((key, value) -> values.put(key.toString(), (String) value));
		} catch (IOException e) {
			// an unreadable manifest has no values
		}
		return values;
	}
}
