/*
 * Stand-in for the maker's SDK core: a device's PIN, a hexadecimal number.
 */
package com.alrarix.tools.bbt.core.targets;

public final class DevicePIN {
	private final long value;

	private DevicePIN(long value) {
		this.value = value;
	}

	/** Takes the digits with or without the "0x" prefix. */
	public static DevicePIN fromHexString(String text) throws DevicePINFormatException {
		String digits = text.startsWith("0x") || text.startsWith("0X") ? text.substring(2) : text; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			return new DevicePIN(Long.parseUnsignedLong(digits, 16));
		} catch (NumberFormatException e) {
			throw new DevicePINFormatException(text);
		}
	}

	public String toPrefixedHexString() {
		return "0x" + Long.toHexString(value).toUpperCase(); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return toPrefixedHexString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DevicePIN && ((DevicePIN) other).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	public static class DevicePINFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public DevicePINFormatException(String text) {
			super("Not a device PIN: " + text); //$NON-NLS-1$
		}
	}
}
