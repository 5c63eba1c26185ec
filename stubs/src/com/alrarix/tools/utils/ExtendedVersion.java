/*
 * Stand-in for the maker's utilities plug-in: a dotted version, parsed and compared segment by segment.
 */
package com.alrarix.tools.utils;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

public class ExtendedVersion implements Comparable<ExtendedVersion> {
	private final List<Segment> segments = new ArrayList<Segment>();

	public static ExtendedVersion parseString(String text) {
		ExtendedVersion version = new ExtendedVersion();
		for (String segment : text.trim().split("\\.")) { //$NON-NLS-1$
			if (!segment.isEmpty()) {
				version.segments.add(new Segment(segment));
			}
		}
		return version;
	}

	/** Null for a null version. */
	public static ExtendedVersion parseVersion(Version version) {
		return version == null ? null : parseString(version.toString());
	}

	public Segment getMajor() {
		return segments.get(0);
	}

	public List<Segment> getSegments() {
		return segments;
	}

	/** Segments are compared in order, numerically where both are numbers; a missing segment counts as 0. */
	@Override
	public int compareTo(ExtendedVersion other) {
		for (int i = 0; i < Math.max(segments.size(), other.segments.size()); i++) {
			Segment mine = i < segments.size() ? segments.get(i) : Segment.ZERO;
			Segment theirs = i < other.segments.size() ? other.segments.get(i) : Segment.ZERO;
			int result = mine.compareTo(theirs);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Segment segment : segments) {
			text.append(text.length() == 0 ? "" : ".").append(segment.getSegment()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return text.toString();
	}

	public static class Segment implements Comparable<Segment> {
		static final Segment ZERO = new Segment("0"); //$NON-NLS-1$
		private final String segment;

		Segment(String segment) {
			this.segment = segment;
		}

		public String getSegment() {
			return segment;
		}

		@Override
		public int compareTo(Segment other) {
			if (segment.matches("\\d+") && other.segment.matches("\\d+")) { //$NON-NLS-1$ //$NON-NLS-2$
				return Long.compare(Long.parseLong(segment), Long.parseLong(other.segment));
			}
			return segment.compareTo(other.segment);
		}
	}
}
