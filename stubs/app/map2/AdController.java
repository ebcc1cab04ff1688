package app.map2;

import android.app.Activity;

/**
 * Stand-in for the ad service behind the screens' banners, which is not rebuilt: no ad is ever
 * active or shown.
 */
public class AdController {

	public AdController(Activity activity) {
	}

	public static boolean isActive() {
		return false;
	}

	public void deactivate() {
	}
}
