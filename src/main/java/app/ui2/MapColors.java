/*
 * Shared colour constants packed as Android ARGB ints; the ones built with Color.rgb are fully
 * opaque.
 */
package app.ui2;

import android.graphics.Color;

public class MapColors {

	
	public static final int WHITE = Color.rgb(0xFF, 0xFF, 0xFF);

	/**
	 * Alpha 0xCC is 204 of 255, so these draw at about 80 percent opacity.
	 */
	public static final int GRAY_DARK = Color.argb(0xCC, 0x4D, 0x4D, 0x4D);
	public static final int GRAY_DARKISH = Color.argb(0xCC, 0x7F, 0x7F, 0x7F);
	public static final int GREEN = Color.rgb(0, 0xFF, 0);
	
	public static final int BLACK = Color.rgb(0, 0, 0);
	
	public static final int BLUE_DARK = Color.argb(0xFF, 0, 0, 0xFF);
	public static final int WHITE_SEMI_TRANSPARENT = Color.argb(0xCC, 0xFF, 0xFF, 0xFF);
	public static final int BLUE_MAGENTAPLUS = Color.argb(0xFF, 0, 0, 0xFF);
}
