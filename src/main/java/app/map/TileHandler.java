/*
 * Turns tile coordinates into bitmaps for a map view. For each tile it builds a disk path and a
 * URL, serves decoded tiles from an in-memory cache keyed by URL, falls back to decoding the file
 * on disk, and otherwise queues a download with the shared DownloadManager and returns a
 * placeholder tile from the assets. requestTile only arranges for a tile to become available,
 * while getTile returns something drawable immediately. Memory errors and clearTiles both end in
 * releaseMemory, which empties the cache so later calls decode from disk again.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralsaria.mapslibrary.MapView;
import com.ralsaria.mapslibrary.ZoomLevelDesc;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

public final class TileHandler {
    private final MapView mapView;
    private final Context context;
    private final String baseDirPath;

    // Configuration options
    private final ConcurrentHashMap<String, Bitmap> bitmapCache;
    private final boolean cacheEnabled;

    /**
     * Placeholder returned while a tile is missing, listed in missingTiles or still downloading.
     */
    private Bitmap emptyTile;

    /**
     * getTile checks paths against this list before anything else and returns emptyTile for any
     * path it contains.
     */
    private List<String> missingTiles;
    private final DownloadManager downloader;

    public TileHandler(MapView mapView, Context context, String baseDirPath) {
        // Every step is wrapped so that checked exceptions such as a failed asset open propagate
        // unchanged through sneakyThrow, without the constructor declaring them.
        try {
            this.mapView = mapView;
            this.context = context;
            this.baseDirPath = baseDirPath;
            bitmapCache = new ConcurrentHashMap<>();
            cacheEnabled = true;

            // Load empty tile
            InputStream emptyTileStream = this.context.getAssets().open("images/EmptyTile.png");
            byte[] emptyTileBytes = ByteStreamsKt.readBytes(emptyTileStream);
            emptyTile = BitmapFactory.decodeByteArray(emptyTileBytes, 0, emptyTileBytes.length);

            // Load whitetile
            InputStream whiteTileStream = this.context.getAssets().open("images/WhiteTile.png");
            byte[] whiteTileBytes = ByteStreamsKt.readBytes(whiteTileStream);
            BitmapFactory.decodeByteArray(whiteTileBytes, 0, whiteTileBytes.length);

            missingTiles = new ArrayList<>();
            downloader = DownloadManager.INSTANCE;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final boolean requestTile(
        int x,
        int y,
        int zoom,
        int x0,
        int y0,
        int tileMeters,
        String layerName,
        String format,
        MapView.Projection projection,
        ZoomLevelDesc level,
        String time,
        DownloadManager.DownloadListener downloadFinishedListener
    ) {
        // Returns true when the tile needs no download: it is cached, on disk, or the download
        // limit is reached. Otherwise it returns the result of addDownload.
        String path = buildTilePath(layerName, x, y, zoom, format);

        // Tile indices become projected coordinates from the level origin. With x0 100000,
        // tileMeters 1000 and x 3, kmx is 103000. With y0 300000 and y 2, kmy is 298000, because y
        // indices grow in the opposite direction and are subtracted.
        int kmx = x0 + x * tileMeters;
        int kmy = y0 - y * tileMeters;
        String tileUrl = buildTileUrl(x, y, zoom, kmx, kmy, layerName, format, time);

        // Nothing to do if tile is already cached
        if (cacheEnabled && bitmapCache.containsKey(
                tileUrl
            )
        ) {
            return true;
        }

        if (new File(path).exists()) {
            return true;
        }

        // Downloads for the LGL and BEV projections are flagged as encrypted when handed to the
        // DownloadManager.
        boolean encrypted =
            projection == MapView.Projection.LGL || projection == MapView.Projection.BEV;
        // Download tile
        DownloadManager.Download download =
            new DownloadManager.Download(tileUrl, path, downloadFinishedListener, encrypted, false, true);
        // Only levels with a map scale below 500000 are counted against the delegate's download
        // allowance. When the allowance is used up, the method reports true without queuing.
        if (level.getMapScale() < 500000) {
            download.setMustBeCounted(true);
            if (!mapView.getDelegate().canDownload()) {
                // No more Downloads possble
                return true;
            }
        }
        return downloader.addDownload(download);
    }

    public final ConcurrentHashMap<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public final String buildTilePath(
        String layerName,
        int x,
        int y,
        int zoom,
        String format
    ) {
        // Base "/s/map", layer "ortho", zoom 5, x 3 and y 7 with format "png" give
        // "/s/map/ortho/5/3/7.png".
        return baseDirPath + "/" + layerName + "/" + zoom + "/" + x + "/" + y + "." + format;
    }

    public final Bitmap getTile(
        int x,
        int y,
        ZoomLevelDesc level,
        DownloadManager.DownloadListener downloadFinishedListener
    ) throws IOException {
        // The level's origin and tile size are truncated to int before the multiplication, then
        // passed on with the level's tile matrix as zoom.
        int kmx = (int) level.getX0() + (int) level.getTileMeters() * x;
        int kmy = (int) level.getY0() - (int) level.getTileMeters() * y;
        return getTile(
            x,
            y,
            level.getTilematrix(),
            kmx,
            kmy,
            level.getLayerName(),
            level.getFormat(),
            mapView.getProjection(),
            level,
            level.getTime(),
            downloadFinishedListener
        );
    }

    public final Bitmap getTile(
        int x,
        int y,
        int zoom,
        int kmx,
        int kmy,
        String layerName,
        String format,
        MapView.Projection projection,
        ZoomLevelDesc level,
        String time,
        DownloadManager.DownloadListener downloadFinishedListener
    ) throws IOException {
        // Checks run in a fixed order: missing list, cache, disk, download. The first that yields
        // a bitmap wins.
        String path = buildTilePath(layerName, x, y, zoom, format);

        String tileUrl = buildTileUrl(x, y, zoom, kmx, kmy, layerName, format, time);

        // Return with emptyTile if tile is blacklisted
        if (missingTiles.contains(path)) {
            return emptyTile;
        }

        // Return with cached bitmap if tile is already downloaded
        if (cacheEnabled && bitmapCache.containsKey(
                tileUrl
            )
        ) {
            try {
                return Objects.requireNonNull(bitmapCache.get(tileUrl));
            } catch (OutOfMemoryError e) {
                // After clearing the cache, execution falls through and the tile is decoded from
                // disk again.
                releaseMemory();
            }
        }
        boolean encrypted =
            projection == MapView.Projection.LGL || projection == MapView.Projection.BEV;
        DownloadManager.Download download =
            new DownloadManager.Download(tileUrl, path, downloadFinishedListener, encrypted, false, true);

        // Check if tile is on filesystem
        File file = new File(path);
        // The file is skipped while a download for it is queued, so a tile already being fetched
        // is not decoded here.
        if (file.exists() && !downloader.isQueued(download)) {
            // Try to load Tile
            byte[] bytes = FilesKt.readBytes(file);
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, mapView.getBitmapFactoryOptions());

                if (bitmap != null) {
                    // Scale to the level's corrected tile size
                    int pixels = (int) (level.getPixelsx() / level.getScaleCorr());
                    Bitmap scaledBitmap =
                        Bitmap.createScaledBitmap(bitmap, pixels, pixels, true);

                    // Add Tile to cache
                    if (cacheEnabled) bitmapCache.put(tileUrl, scaledBitmap);
                    // Return Tile
                    return scaledBitmap;
                }
                // A file that decodes to null is logged and then handled like a missing tile, so
                // it is downloaded again.
                Logging.logError(this, new BitmapMissingMessage(path, tileUrl));
            } catch (Throwable e) {
                // Any failure while decoding or scaling, including running out of memory, is
                // logged, the cache is emptied, and a download is tried.
                Logging.logError(this, new BitmapLoadErrorMessage(e));
                releaseMemory();
            }
        }

        if (level.getMapScale() < 500000) {
            download.setMustBeCounted(true);
            if (!mapView.getDelegate().canDownload()) {
                // No more Downloads possble
                return emptyTile;
            }
        }
        // Directly download, if not in filesystem
        downloader.addDownload(download);
        // The caller always gets emptyTile on this path, whether or not the download was queued.
        return emptyTile;
    }

    public final String buildTileUrl(
        int x,
        int y,
        int zoom,
        int kmx,
        int kmy,
        String layerName,
        String format,
        String time
    ) {
        // Each placeholder present in the map view's template is replaced, and absent ones are
        // ignored. Template "{layer}/{z}/{x}/{y}.{ext}" with layer "a", zoom 5, x 3, y 7 and ext
        // "png" gives "a/5/3/7.png".
        String tileUrl = mapView.getTileURL()
            .replace("{z}", String.valueOf(zoom))
            .replace("{x}", String.valueOf(x))
            .replace("{y}", String.valueOf(y))
            .replace("{kmx}", String.valueOf(kmx))
            .replace("{kmy}", String.valueOf(kmy))
            .replace("{ext}", format)
            .replace("{layer}", layerName)
            .replace("{time}", time);
        return tileUrl;
    }

    /** Deletes the stored tiles in the tile folder and empties the bitmap cache. */
    public final void clearTiles() {
        // listFiles yields null when the folder is missing or unreadable, in which case nothing is
        // deleted. The base folder itself is kept and only its children are removed.
        File[] children = new File(baseDirPath).listFiles();
        if (children != null) {
            for (File child : children) {
                FileUtils.deleteTree(child);
            }
        }
        releaseMemory();
    }

    public final void releaseMemory() {
        // The cache size is read before clearing, so the log shows how many bitmaps were dropped.
        Logging.logError(this,
            () -> "OutOfMemory: Releasing cache - Size of cachedBitmaps before deleting: " + getBitmapCache().size());
        bitmapCache.clear();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast into a no-op, so any Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write a throw statement, because the
        // method never returns.
        throw (T) thrown;
    }
}
