/*
 * Holds three fixed integer constants named as view ids.
 */
package app.ids;

public final class ViewIds {
	public static final int firstViewId=0x7f0900cf;
	
	public static final int secondViewId=0x7f0901a7;
	
	public static final int thirdViewId=0x7f090209;
}
