package app.util;

import app.map.StorageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files and folders under the storage path that StorageHelper resolves (pref R.string.pref_storagePath),
 * for callers that hold no Context: the path is the one an earlier StorageHelper.getStoragePath(context)
 * call resolved, as the map screen does when it starts.
 */
public final class FileUtils {

    private FileUtils() {}

    /** The storage path with a trailing separator, or null while no storage folder exists. */
    public static String getStoragePath() {
        String path = StorageHelper.getStoragePath(null);
        return path == null ? null : path + File.separator;
    }

    public static void setStoragePath(String path) {
        StorageHelper.setStoragePath(path);
    }

    /** The tile folder as a path, as MapView takes it. */
    public static String getMapDir() {
        return getDir("map").getAbsolutePath();
    }

    public static File getTilesDir() {
        return getDir("map");
    }

    public static File getDhmDir() {
        return getDir("dhm");
    }

    public static File getImportDir() {
        return getDir("import");
    }

    public static File getImportedDir() {
        return getDir("imported");
    }

    public static File getNotImportedDir() {
        return getDir("notimported");
    }

    public static File getExportDir() {
        return getDir("exported");
    }

    /** Append-only log of purchase events. */
    public static File getPurchasesFile() {
        return new File(getStoragePath(), "purchases.txt");
    }

    private static File getDir(String name) {
        File dir = new File(getStoragePath(), name);
        dir.mkdirs();
        return dir;
    }

    /** The extension without the dot, or "" when the name has none. */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String sanitizeFileName(String fileName) {
        return StorageHelper.sanitizeFileName(fileName);
    }

    /** Callers handle no exception: a failed copy is only logged. */
    public static void copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Deletes a file or a folder with everything in it. */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The stream's text, or "" for no stream. */
    public static String readStream(InputStream in) throws IOException {
        return in == null ? "" : new String(readAllBytes(in), "UTF-8");
    }

    /** Each byte XORed with the key, repeated over the data. */
    public static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /** Empties the app's cache folder, the sibling of its files folder. */
    public static void clearCache() {
        File[] children = new File(new File(StorageHelper.getInternalPath()).getParentFile(), "cache").listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
    }
}
