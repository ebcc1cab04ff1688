package app.map2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import app.map.MapObjects;
import app.resources.AssetController;

/**
 * Visibility settings for the bw_freizeit.db overlay, kept in SharedPreferences under
 * "show.bw_freizeit.db.p.<poi>" for POI types and "show.bw_freizeit.db.l.<1..3>" for line types.
 */
public class MapOverlayPrefs {
    /**
     * Cache of the chosen line type: -1 means not yet read from preferences, 0 means none chosen.
     */
    private static int selectedLineType = -1;

    public static void togglePoiVisibility(SharedPreferences sharedPreferences, int i) {
        int i2;
        StringBuilder sb = new StringBuilder();
        sb.append("show.bw_freizeit.db.p.");
        sb.append(i);
        String sb2 = sb.toString();
        // An absent key counts as visible, the same default isPoiVisible uses, so the first toggle
        // hides the type.
        boolean z = sharedPreferences.getBoolean(sb2, true);
        sharedPreferences.edit().putBoolean(sb2, !z).apply();
        StringBuilder sb3 = new StringBuilder();
        sb3.append("Set ");
        sb3.append(sb2);
        sb3.append(" to ");
        if (z) {
            i2 = 0;
        } else {
            i2 = 1;
        }
        // z held the old value, so this logs the new one: true becomes "false".
        sb3.append(i2 != 0);
        Log.e("bwma", sb3.toString());
    }

    public static int getSelectedLineType(SharedPreferences sharedPreferences) {
        // Only a found line type sticks; if no key 1..3 is true the cache stays -1 and preferences
        // are read again on every call.
        if (selectedLineType == -1) {
            int i = 1;
            while (true) {
                if (i > 3) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("show.bw_freizeit.db.l.");
                sb.append(i);
                String sb2 = sb.toString();
                // There is no break, so if several keys are true the highest index wins.
                if (sharedPreferences.getBoolean(sb2, false)) {
                    selectedLineType = i;
                }
                i++;
            }
        }
        return selectedLineType;
    }

    /**
     * Maps POI types 1..45 and 50 to their codes; 46..49 and every other value give
     * "noSuchPoiType".
     */
    public static String getPoiTypeCode(int i) {
        switch (i) {
            case 1:
                return "9000000000230201";
            case 2:
                return "9000000000990002";
            case 3:
                return "9000000000230350";
            case 4:
                return "9000000000341204";
            case 5:
                return "9000000000990001";
            case 6:
                return "9000000000240187";
            case 7:
                return "9000000000120524";
            case 8:
                return "9000000000120502";
            case 9:
                return "9000000000720704";
            case 10:
                return "9000000000230423";
            case 11:
                return "9000000000230131";
            case 12:
                return "9000000000120407";
            case 13:
                return "9000000000320215";
            case 14:
                return "9000000000541301";
            case 15:
                return "9000000000420903";
            case 16:
                return "9000000000420702";
            case 17:
                return "9000000000541302";
            case 18:
                return "9000000000240184";
            case 19:
                return "9000000000120517";
            case 20:
                return "9000000000120515";
            case 21:
                return "9000000000230406";
            case 22:
                return "9000000000120405";
            case 23:
                return "9000000000120401";
            case 24:
                return "9000000000230106";
            case 25:
                return "9000000000541105";
            case 26:
                return "9000000000240101";
            case 27:
                return "9000000000230411";
            case 28:
                return "9000000000320201";
            case 29:
                return "9000000000240113";
            case 30:
                return "9000000000230403";
            case 31:
                return "9000000000120514";
            case 32:
                return "9000000000320101";
            case 33:
                return "9000000000230128";
            case 34:
                return "9000000000120516";
            case 35:
                return "9000000000230309";
            case 36:
                return "9000000000541122";
            case 37:
                return "9000000000541109";
            case 38:
                return "9000000000240186";
            case 39:
                return "9000000000230415";
            case 40:
                return "9000000000120601";
            case 41:
                return "9000000000120403";
            case 42:
                return "9000000000120404";
            case 43:
                return "9000000000320209";
            case 44:
                return "9000000000420906";
            case 45:
                return "9000000000120942";
            case 50:
                return "Haltestelle";
            default:
                return "noSuchPoiType";
        }
    }

    /**
     * Logos exist only for lands 1..5; any other value returns null.
     */
    public static Bitmap getLandLogo(int i) {
        AssetController assetController;
        String str;
        Bitmap bitmap = null;
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i == 5) {
                            assetController = AssetController.getInstance();
                            str = "LogoKanuland";
                            return assetController.loadIcon(str);
                        }
                        return bitmap;
                    }
                    assetController = AssetController.getInstance();
                    str = "LogoSkatingland";
                    return assetController.loadIcon(str);
                }
                assetController = AssetController.getInstance();
                str = "Lehrpfad";
                return assetController.loadIcon(str);
            }
            assetController = AssetController.getInstance();
            str = "Fernradwege";
            return assetController.loadIcon(str);
        }
        assetController = AssetController.getInstance();
        str = "Fernwanderwege";
        return assetController.loadIcon(str);
    }

    public static boolean isPoiVisible(SharedPreferences sharedPreferences, int i) {
        StringBuilder sb = new StringBuilder();
        sb.append("show.bw_freizeit.db.p.");
        sb.append(i);
        return sharedPreferences.getBoolean(sb.toString(), true);
    }

    /**
     * Lands 1..5 give a localized name; others give "noNameForThisLand:" plus the number, e.g.
     * "noNameForThisLand:7".
     */
    public static String getLandName(int i) {
        AssetController assetController;
        String str;
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i == 5) {
                            assetController = AssetController.getInstance();
                            str = "Kanuland";
                            return assetController.getString(str);
                        }
                        return "noNameForThisLand:" + i;
                    } else {
                        assetController = AssetController.getInstance();
                        str = "Skatingland";
                        return assetController.getString(str);
                    }
                } else {
                    assetController = AssetController.getInstance();
                    str = "Lehrpfade";
                    return assetController.getString(str);
                }
            } else {
                assetController = AssetController.getInstance();
                str = "Fernradwege";
                return assetController.getString(str);
            }
        }
        assetController = AssetController.getInstance();
        str = "Fernwanderwege";
        return assetController.getString(str);
    }

    /**
     * With z true, choosing the type already selected deselects it and stores 0; otherwise i
     * becomes the selection.
     */
    public static void setSelectedLineType(SharedPreferences sharedPreferences, int i, boolean z) {
        int i2 = 0;
        if (!z || i != selectedLineType) {
            i2 = i;
        }
        selectedLineType = i2;
        // Clearing all three keys before setting one keeps at most one line type true; the true
        // write must come after this loop or the loop would reset it.
        for (int i4 = 1; i4 <= 3; i4++) {
            StringBuilder sb = new StringBuilder();
            sb.append("show.bw_freizeit.db.l.");
            sb.append(i4);
            sharedPreferences.edit().putBoolean(sb.toString(), false).apply();
        }
        ((MapObjects) MapObjects.Companion.getInstances().get("bw_freizeit.db")).setSelectedId(0);
        StringBuilder sb2 = new StringBuilder();
        sb2.append("Showing LineType: show.bw_freizeit.db.l.");
        sb2.append(selectedLineType);
        Log.e("bwma", sb2.toString());
        // With selectedLineType 0 the key written is "show.bw_freizeit.db.l.0", which
        // getSelectedLineType never scans, so once the cache is lost it finds none and returns -1.
        StringBuilder sb3 = new StringBuilder();
        sb3.append("show.bw_freizeit.db.l.");
        sb3.append(selectedLineType);
        sharedPreferences.edit().putBoolean(sb3.toString(), true).apply();
    }
}
