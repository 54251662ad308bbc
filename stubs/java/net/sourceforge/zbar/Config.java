/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.Config), whose Android-only native library
 * is not served for this machine: the configuration keys that the project sets.
 */
package net.sourceforge.zbar;

public class Config {
	public static final int ENABLE = 0;
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
