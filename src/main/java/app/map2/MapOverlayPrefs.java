/*
 * Reads and writes map overlay visibility in SharedPreferences and maps numeric POI type and land
 * ids to code strings, icons and name strings. POI visibility lives under keys
 * "show.bw_freizeit.db.p.<type>" that default to true, so a type never toggled counts as shown.
 * The selected line type lives under "show.bw_freizeit.db.l.<type>" and is mirrored in a static
 * cache. getSelectedLineType fills that cache from the stored flags on first use, and
 * setSelectedLineType rewrites both the cache and the flags. Land ids 1 to 5 map to a logo and a
 * name through AssetController.
 */
package app.map2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import app.map.MapObjects;
import app.resources.AssetController;

public class MapOverlayPrefs {
    /**
     * Cache shared by both line-type methods: -1 means the flags have not been read yet, and 0
     * means nothing is selected after a deselect.
     */
    private static int selectedLineType = -1;

    /**
     * Flips the stored flag for one POI type. An absent key reads as true, so the first toggle of
     * a type stores false; it uses the same key as isPoiVisible.
     */
    public static void togglePoiVisibility(SharedPreferences sharedPreferences, int poiType) {
        int newValue;
        StringBuilder sb = new StringBuilder();
        sb.append("show.bw_freizeit.db.p.");
        sb.append(poiType);
        String key = sb.toString();
        boolean wasVisible = sharedPreferences.getBoolean(key, true);
        sharedPreferences.edit().putBoolean(key, !wasVisible).apply();
        StringBuilder logLine = new StringBuilder();
        logLine.append("Set ");
        logLine.append(key);
        logLine.append(" to ");
        if (wasVisible) {
            newValue = 0;
        } else {
            newValue = 1;
        }
        // wasVisible held the old value, so this logs the new one: true becomes "false".
        logLine.append(newValue != 0);
        Log.e("bwma", logLine.toString());
    }

    /**
     * Scans types 1 to 3 only while the cache is -1, and the highest true flag wins: with l.1 and
     * l.3 both true the result is 3. If no flag is true the cache stays -1, so -1 is returned and
     * the next call scans again.
     */
    public static int getSelectedLineType(SharedPreferences sharedPreferences) {
        if (selectedLineType == -1) {
            int lineType = 1;
            while (true) {
                if (lineType > 3) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("show.bw_freizeit.db.l.");
                sb.append(lineType);
                String key = sb.toString();
                if (sharedPreferences.getBoolean(key, false)) {
                    selectedLineType = lineType;
                }
                lineType++;
            }
        }
        return selectedLineType;
    }

    /**
     * Types 1 to 45 get a fixed code string and 50 gets "Haltestelle". Every other value,
     * including 46 to 49, 0 and negatives, yields "noSuchPoiType".
     */
    public static String getPoiTypeCode(int poiType) {
        switch (poiType) {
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
     * Any id outside 1 to 5 returns null, so callers must cope with a missing logo.
     */
    public static Bitmap getLandLogo(int land) {
        if (land != 1) {
            if (land != 2) {
                if (land != 3) {
                    if (land != 4) {
                        if (land == 5) {
                            return AssetController.getInstance().loadIcon("LogoKanuland");
                        }
                        return null;
                    }
                    return AssetController.getInstance().loadIcon("LogoSkatingland");
                }
                return AssetController.getInstance().loadIcon("Lehrpfad");
            }
            return AssetController.getInstance().loadIcon("Fernradwege");
        }
        return AssetController.getInstance().loadIcon("Fernwanderwege");
    }

    /**
     * Same key and default as togglePoiVisibility, so a type stays visible until it has been
     * toggled an odd number of times.
     */
    public static boolean isPoiVisible(SharedPreferences sharedPreferences, int poiType) {
        StringBuilder sb = new StringBuilder();
        sb.append("show.bw_freizeit.db.p.");
        sb.append(poiType);
        return sharedPreferences.getBoolean(sb.toString(), true);
    }

    /**
     * Unlike getLandLogo, an unknown id gives a marker string rather than null: land 7 gives
     * "noNameForThisLand:7".
     */
    public static String getLandName(int land) {
        if (land != 1) {
            if (land != 2) {
                if (land != 3) {
                    if (land != 4) {
                        if (land == 5) {
                            return AssetController.getInstance().getString("Kanuland");
                        }
                        return "noNameForThisLand:" + land;
                    } else {
                        return AssetController.getInstance().getString("Skatingland");
                    }
                } else {
                    return AssetController.getInstance().getString("Lehrpfade");
                }
            } else {
                return AssetController.getInstance().getString("Fernradwege");
            }
        }
        return AssetController.getInstance().getString("Fernwanderwege");
    }

    /**
     * With toggle true, choosing the type already selected deselects it and stores 0; otherwise
     * lineType becomes the selection.
     */
    public static void setSelectedLineType(SharedPreferences sharedPreferences, int lineType, boolean toggle) {
        // Worked cases with the cache at 2: (2, toggle true) stores 0 and (2, toggle false) keeps
        // 2, while (3, either) selects 3.
        int newLineType = 0;
        if (!toggle || lineType != selectedLineType) {
            newLineType = lineType;
        }
        selectedLineType = newLineType;
        // All three flags are cleared before the chosen one is set, so at most one of l.1 to l.3
        // ends up true. That keeps getSelectedLineType's scan unambiguous when the static cache
        // starts at -1 again.
        for (int type = 1; type <= 3; type++) {
            StringBuilder sb = new StringBuilder();
            sb.append("show.bw_freizeit.db.l.");
            sb.append(type);
            sharedPreferences.edit().putBoolean(sb.toString(), false).apply();
        }
        ((MapObjects) MapObjects.Companion.getInstances().get("bw_freizeit.db")).setSelectedId(0);
        StringBuilder logLine = new StringBuilder();
        logLine.append("Showing LineType: show.bw_freizeit.db.l.");
        logLine.append(selectedLineType);
        Log.e("bwma", logLine.toString());
        StringBuilder key = new StringBuilder();
        key.append("show.bw_freizeit.db.l.");
        key.append(selectedLineType);
        // After a deselect selectedLineType is 0, so this writes true under l.0.
        // getSelectedLineType never scans that key, so no line type reads as selected.
        sharedPreferences.edit().putBoolean(key.toString(), true).apply();
    }
}
