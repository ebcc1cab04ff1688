/*
 * A single process-wide flag; start2 in TileMassDownloader refuses to start while it is true.
 */
package app.map2;

public class DownloadState {
    public static boolean running = false;
}
