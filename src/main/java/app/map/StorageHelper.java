/*
 * Resolves and caches the app's storage root, then builds map, import and export folders beneath
 * it. getStoragePath reads the configured folder from the app's default preferences file, falling
 * back to the external files directory, and caches it once it exists on disk. setStoragePath
 * replaces the cached value directly. The directory getters create their folder each time they are
 * called and return it.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

// Class to manage storage
public final class StorageHelper {

    /**
     * Once non-null, getStoragePath returns this value without reading preferences again. While it
     * is null, every call with a context retries the lookup.
     */
    private static String storagePath;
    public static final StorageHelper INSTANCE = new StorageHelper();
    /**
     * Empty until getStoragePath performs a lookup with a context, which records the app's
     * internal files directory here.
     */
    private static String internalPath = "";

    private StorageHelper() {}

    public static File getExportDir(Activity activity) {
        String mapFullPath = getStoragePath(activity) + "/exported/";
        File downloadsDir = new File(mapFullPath);
        downloadsDir.mkdirs();
        return downloadsDir;
    }

    /**
     * "My map: 1" becomes "My_map-_1".
     */
    public static String sanitizeFileName(String fileName) {
        return fileName
            .replace(" ", "_")
            .replace(":", "-");
    }

    public static File getImportDir(Activity activity) {
        String mapFullPath = INSTANCE.getStoragePath(activity) + "/import/";
        File downloadsDir = new File(mapFullPath);
        downloadsDir.mkdirs();
        return downloadsDir;
    }

    public static String getStoragePath(Context context) {
        if (storagePath == null && context != null) {
            SharedPreferences config = context.getSharedPreferences(
                context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE
            );
            String key = context.getString(R.string.pref_storagePath);
            File externalFilesDir = context.getExternalFilesDir(null);
            String savedPath = config.getString(key,
                externalFilesDir == null ? null : externalFilesDir.getAbsolutePath());
            File internal = new File(savedPath);
            // Recorded before the existence check, so it is set even when the configured folder is
            // missing.
            internalPath = context.getFilesDir().getAbsolutePath();

            // A missing folder leaves the cache empty and returns null; it is not created here, so
            // only an existing folder is ever cached.
            if (!internal.exists()) {
                // the configured path does not exist
                storagePath = null;
                return storagePath;
            }

            internal.mkdirs();
            storagePath = internal.getAbsolutePath();
        }
        return storagePath;
    }

    /** Sets the storage path, as moving the storage to another folder does. */
    public static void setStoragePath(String path) {
        // getStoragePath returns this value from then on, as long as it is non-null.
        storagePath = path;
    }

    public static String getInternalPath() {
        return internalPath;
    }

    public static File getMapDir(Activity activity) {
        String mapFullPath = getStoragePath(activity) + "/map/";
        File downloadsDir = new File(mapFullPath);
        downloadsDir.mkdirs();
        return downloadsDir;
    }
}
