/*
 * Static helpers for swisstopo tiles. They turn a stored tile file into PNG data, check bounds,
 * snap coordinates to sheet grids anchored at east 360000 and north 5550000, build file names and
 * sheet keys, and derive a device id from the Android ID and a stored preference.
 */
package app.map2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.InputStream;
import java.util.UUID;

import app.util.FileUtils;

public class SwisstopoUtils {
    public static boolean swisstopoEnabled = true;
    public static boolean legacyModeFlag = false;
    public static String legacyModeKey = null;

    /**
     * Reverses the whole array in place by swapping b[i] with b[l-1-i] for the first l/2 indices,
     * so the middle byte of an odd-length array stays put. Input shorter than four bytes fails
     * with an index exception at the header check.
     */
    public static byte[] decodeSwisstopoFile(InputStream in) throws Exception {
        byte[] b = FileUtils.readAllBytes(in);
        int l = b.length;
        for (int i=0; i < l/2; i++) {
            byte temp = b[i];
            b[i] = b[l-1-i];
            b[l-1-i] = temp;
        }

        //check if decoding worked: the reversed data must carry an "LGL" header, which is replaced by "PNG"
        if (b[1] != 'L' || b[2] != 'G' || b[3] != 'L') throw new Exception("SwisstopoHelper.decodeSwisstopoFile, file is not a swisstopo file. abort.");

        b[1] = 'P';
        b[2] = 'N';
        b[3] = 'G';
        return b;
    }

    //swisstopo related methods
    public static boolean isInSwisstopoBounds(double tileEast, double tileNorth) {
        // All four limits are inclusive.
        return (tileEast >= 360000 && tileEast <= 640000) && (tileNorth >= 5190000 && tileNorth <= 5550000);
    }

    /**
     * Sheet "A" with east 400000 and north 5200000 gives "A/400000_5200000.lgl".
     */
    public static String buildTileFileName(String sheetName, int layer, int tileScale, int tileEast, int tileNorth, boolean lgl00) {
        return sheetName + "/" + tileEast + "_" + tileNorth + ".lgl";
    }

    /**
     * Java's % keeps the sign of the dividend, so below the anchor the remainder is zero or
     * negative. For example, 5535000 with step 10000 gives 5535000 - (-5000) = 5540000.
     */
    public static int snapDownNorthing(int tileNorth, int sheetNorthStep) {
        return tileNorth - ((tileNorth - 5550000) % sheetNorthStep);
    }

    /**
     * 5535000 with step 10000 gives 5535000 + 5000 = 5540000.
     */
    public static int snapUpNorthing(int tileNorth, int sheetNorthStep) {
        return tileNorth + ((5550000 - tileNorth) % sheetNorthStep);
    }

    /**
     * 375000 with step 10000 gives 375000 - 5000 = 370000; alignDownEasting uses the same formula.
     */
    public static int snapDownEasting(int tileEast, int sheetEastStep) {
        return tileEast - ((tileEast - 360000) % sheetEastStep);
    }

    /**
     * (375000, 5535000, 10000, 10000) gives "370000_5540000".
     */
    public static String buildSheetKey(int tileEast, int tileNorth, int sheetEastStep,int sheetNorthStep ) {
        return alignDownEasting(tileEast, sheetEastStep) + "_" + snapDownNorthing(tileNorth, sheetNorthStep);
    }

    // estimated tile count for the given extent, rounded up to an even number
    public static int roundToEvenTileCount(final int n) {
        // h is n in whole thousands, doubled. For n = 1500, h = 2 and the terms sum to the odd
        // total 173, which becomes 174; any n below 1000 gives h = 0 and a result of 16.
        int h = n/1000*2;
        int ret = h*25*h + 2*((h*5+2)*2) + h*h + 2*((h+2)*2) + (h*h+3)/16
                + (h+1)/2 + (h+1)/2 + (h*h+99)/100 + (h+9)/10 + (h+9)/10;
        if ( ret%2 == 1) ret++;
        return ret;
    }

    public static int alignDownEasting(int tileEast, int sheetEastStep) {
        return tileEast - ((tileEast - 360000) % sheetEastStep);
    }

    public static String getDeviceUuid(Activity activity, boolean lgl00) {
        // The stored key is read once, with "" when absent, and cached in the static field. Later
        // changes to the preference are not seen while legacyModeKey stays non-null.
        if (legacyModeKey == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            legacyModeKey = pref.getString("com.example.smma.legacymodekey", "");
        }
        String keyStr = "DEVICE_KEY_PLACEHOLDER";
        if (lgl00) keyStr = "LGL00_KEY_PLACEHOLDER";
        // String concatenation turns a null Android ID into "null", so hashCode can always be
        // called.
        String macId = "" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The UUID comes from hash codes only. The high word holds the Android ID's hash, and the
        // low word holds the stored key's hash shifted into its upper half, OR'd with the hash of
        // the string chosen by lgl00.
        long msb = macId.hashCode();
        long lsb = ((long) legacyModeKey.hashCode() << 32);
        lsb = lsb | keyStr.hashCode();
        UUID shortUuid = new UUID(msb, lsb);
        return shortUuid.toString();
    }
}
