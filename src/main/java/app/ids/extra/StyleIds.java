/*
 * Holds two fixed integer constants named as string ids.
 */
package app.ids.extra;

public final class StyleIds {
	public static final int firstStringId=0x7f0a0002;
	
	public static final int secondStringId=0x7f0a0017;
	
}
