/*
 * Decides whether a file should be read as GPX by checking that its extension equals "gpx",
 * ignoring case. The import loop uses it to choose a parser.
 */
package app.importer;

import java.io.File;
import java.text.SimpleDateFormat;

import app.util.FileUtils;

public class GpxFileChecker {
    static {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public GpxFileChecker() {
        super();
    }

    public static boolean isGpx(File file) {
        return FileUtils.getFileExtension(file).equalsIgnoreCase("gpx");
    }
}
