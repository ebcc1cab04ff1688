/*
 * Decides whether a file should be read as KML by checking that its extension equals "kml",
 * ignoring case. The import loop checks it after the GPX test.
 */
package app.importer;

import java.io.File;
import java.text.SimpleDateFormat;

import app.util.FileUtils;

public class KmlFileChecker {
    static {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public KmlFileChecker() {
        super();
    }

    public static boolean isKml(File file) {
        return FileUtils.getFileExtension(file).equalsIgnoreCase("kml");
    }
}
