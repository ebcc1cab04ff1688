package com.ralsaria.smma;

import android.app.Activity;

/**
 * The launcher screen of the app. DEBUG switches on the support and test paths; it is off in
 * every build.
 */
public class Main extends Activity {

	public static boolean DEBUG = false;
}
