/*
 * Exposes fixed build settings as constants; the debug flag comes from parsing a string literal.
 */
package com.pax.usbhost;

/**
 * Build configuration values.
 */
public final class AppConfig {
	public static final boolean DEBUG_ENABLED = Boolean.parseBoolean("true");
	public static final String BUILD_TYPE = "debug";
	public static final String PACKAGE_NAME = "com.pax.usbhost";
}
