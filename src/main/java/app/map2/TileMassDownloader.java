/*
 * Downloads missing map tile files in the background through one lazily created instance, checking
 * a grid of coordinates against files already under the tiles directory. start2 checks purchases
 * and the running state, takes a partial wake lock and starts a MassDownloadTask. The task scans
 * either boxes around each point of a track (one pass per zoom level) or a fixed or given
 * coordinate range, and requests each missing tile. At most five downloads run at once; the rest
 * wait on a stack that each finished or failed download drains through startNextPending. Progress
 * counts go to the map controller's message line, and the value -99 ends the run with an alert.
 */
package app.map2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.ralsaria.smma.gui.Map3DActivity;

import app.map3d.TrackPoint;
import app.resources.AssetController;
import app.util.FileUtils;
import app.util.LicenseManager;
import app.util.MapRecordListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class TileMassDownloader {

    /**
     * Created on the first getInstance call and then reused; getInstance does no locking.
     */
    private static TileMassDownloader instance = null;
    /**
     * The task of the latest start2 call; null before the first start and after stop.
     */
    private MassDownloadTask task;
    /**
     * Built once from the first activity passed to start2 and reused; doInBackground releases it
     * when the download run ends.
     */
    private PowerManager.WakeLock wakeLock = null;

    private TileMassDownloader() {

    }

    public static TileMassDownloader getInstance() {
        if (instance == null) {
            instance = new TileMassDownloader();
        }
        return instance;
    }

    /**
     * A task that has ended reports FINISHED rather than RUNNING, so a new start is allowed once
     * the previous run's doInBackground has returned.
     */
    public boolean isRunning() {
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Throws so the single instance cannot be copied through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    /**
     * The checks run in a fixed order: at least one purchased sector, no task still running, then
     * the shared DownloadState flag; any failing check returns before the wake lock is taken.
     * startZoom reaches scanArea as its zoom level, which scanArea consults only when a track is
     * set, so for the range scans it shows up only in the log.
     */
    public void start2(Activity activity, int startZoom) {
        Log.v("smma", "STMD start --------------------------------------------------------");

        if (!TileCounter.getInstance().hasAnyPurchasedSector()) {
            Log.v("smma", "STMD asked to download sectors, but not one is purchased, abort");
            return;
        }

        if (isRunning()) {
            Log.v("smma", "SwisstopoTileMassDownloader aborting start because another is already running.");
            return;
        }

        if (DownloadState.running == true) {
            Log.v("smma", "SwisstopoTileMassDownloader aborting start because the TileMassDownloader is already running.");
            return;
        }

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bwmap:STMD");
        }
        // Timeout of 30 × 60 × 1000 = 1,800,000 ms, so the lock lets go after 30 minutes even if
        // doInBackground has not released it yet.
        wakeLock.acquire(30*60*1000L);

        // isRunning was false here, so any older task has already finished or has not begun; stop
        // marks it cancelled and drops it before the new one replaces it.
        stop();

        // execute runs doInBackground on an AsyncTask worker thread and the progress and
        // post-execute callbacks on the UI thread.
        task = new MassDownloadTask(startZoom);
        task.execute();

    }

    /**
     * The task's own no-argument cancel only sets its flag; AsyncTask.cancel(boolean) is not
     * called. scanArea therefore stops at its next grid point, while doInBackground still waits
     * for the queued tiles and releases the wake lock.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
    }


    /**
     * Runs a full download pass and also listens for the result of each tile download it starts.
     * Its progress values are the count of saved tiles, with -99 marking the end of the run.
     */
    private class MassDownloadTask extends AsyncTask<Void, Integer, Integer> implements MapRecordListener {
        /**
         * Overwritten by the constructor; only passed on to scanArea as its zoom level.
         */
        private int startZoom = -100;
        /**
         * Only read by onProgressUpdate; while it is -1 the message is shown without a sector
         * number.
         */
        private int currentSector = -1;
        /**
         * Absolute tiles directory plus "/", set in doInBackground; each relative tile name is
         * appended to it both to test for the file and as the download target.
         */
        private String basePath;
        /**
         * tilesDone and tilesFailed are raised by the download callbacks. existingCount is reset
         * by each scanArea call, so the final log reports only the last scan.
         */
        private int tilesDone;
        private int tilesFailed;
        private int existingCount;
        /**
         * Read once per grid point by scanArea.
         */
        private boolean cancelled = false;
        /**
         * Grid spacing of the scan for every zoom level, and the only spacing at which DTK10 tile
         * names are built.
         */
        int tileStep = 200;

        /**
         * Grid spacings for zoom levels 1 to 4; a DTK50, DTK500 or DTK200/DTK1000 tile name is
         * built only where x and y fall on the matching grid.
         */
        int zoom1Step = 1000, zoom2Step = 4000, zoom3Step = 10000, zoom4Step = 20000;
        /**
         * Per-layer name key, base and size, handed as they are to buildTileFileName; the DTK500
         * and DTK1000 layers share the same base and size.
         */
        String key10 = "DTK10", key50 = "DTK50", key200 = "DTK200", key500 = "DTK500", key1000 = "DTK1000";
        int key10Base = 17500, key50Base = 35000, key200Base = 70000, key500Base = 385000, key1000Base = 385000;
        int key10Size = 12000, key50Size = 24000, key200Size = 48000, key500Size = 240000, key1000Size = 240000;

        /**
         * Downloads in flight: raised in requestTile when a slot is free, and lowered in
         * startNextPending whenever a finished download is not followed by a new one.
         */
        AtomicInteger activeRequests = new AtomicInteger(0);


        private int[] areaMin;
        private int[] areaMax;
        /**
         * A stack, so the most recently queued tile is started first.
         */
        private Stack<PendingTile> pendingTiles;
        /**
         * Filled only on track runs, where the boxes around neighbouring track points overlap and
         * would otherwise request the same tile again.
         */
        private HashMap<String, Boolean> queuedTiles;
        /**
         * When non-null, doInBackground scans boxes around this track's points instead of a
         * coordinate range.
         */
        Track track = null;

        public MassDownloadTask(int startZoom) {
            tilesDone = 0;
            tilesFailed = 0;
            areaMin = null;
            areaMax = null;
            track = null;
            this.startZoom = startZoom;
        }

        /**
         * A tile waiting for a free download slot; ownedOnly carries the freeLimit state from the
         * scan so startNextPending can check the free limit again when the tile is popped.
         */
        class PendingTile {
            public final String path;
            public final boolean ownedOnly;

            public PendingTile(String path, boolean ownedOnly) {
                this.path = path;
                this.ownedOnly = ownedOnly;
            }
        }

        /**
         * Synchronized on the task together with startNextPending, so the slot check, the counter
         * increment and the push onto the stack cannot interleave with a slot being freed. With
         * four downloads in flight the fifth starts at once; with five the tile is queued.
         */
        private synchronized void requestTile(String path, boolean ownedOnly) {

            if (activeRequests.get() < 5) {
                activeRequests.incrementAndGet();

                // The remote URL and the local target share the same relative tile name.
                String url = "http://tiles.example/disk/BWMM02/" + path;
                // The task receives this object as its listener; onDownloadSaved and
                // onDownloadFailed both call startNextPending, which is how the queued tiles get
                // drained.
                com.ralsaria.smma.core.services.DownloadTask downloadTask = new com.ralsaria.smma.core.services.DownloadTask(
                        url,
                        basePath + path,
                        com.ralsaria.smma.core.services.DownloadTask.ResourceType.pixelkarte256, true, true,
                         ownedOnly, this
                );
                downloadTask.start();
            }
            else {
                pendingTiles.push(new PendingTile(path, ownedOnly));
            }

        }

        /**
         * northWest holds {west easting, north northing} and southEast holds {east easting, south
         * northing}. y walks up from southEast[1] to northWest[1] and x from northWest[0] to
         * southEast[0], both inclusive, in steps of tileStep. The full sector range gives
         * 1401 × 1801 = 2,523,201 grid points per call.
         */
        private void scanArea(int northWest[], final int southEast[], boolean onlyOwnedSectors, int zoomLevel) {
            // Reset here, and fileExists adds one for each file it finds, giving the per-scan
            // count that is logged at the end.
            existingCount = 0;

            // x starts at the west edge and is reset there after each row; y starts at the south
            // edge and grows northward.
            int x = northWest[0];
            int y = southEast[1];

            Log.v("smma", "STMD northY:" + northWest[1] + " westX:" + northWest[0] + " southY:" + southEast[1] + " eastX:"
                    + southEast[0] + " dY:" + (northWest[1] - southEast[1]) + " dX:" + (southEast[0] - northWest[0])
                    + " zoomLevel:" + zoomLevel);

            String fileName;
            int alignedX, alignedY;

            int numLowestResTiles = 0;

            // ----- download base layer of 1000-square tiles always
            alignedX = SwisstopoUtils.alignDownEasting(northWest[0], zoom4Step);
            // This single base tile is requested with ownedOnly false, whatever the sector
            // ownership or licence state.
            alignedY = SwisstopoUtils.snapUpNorthing(southEast[1], zoom4Step);
            fileName = SwisstopoUtils.buildTileFileName(key1000, key1000Base, key1000Size, alignedX, alignedY, false);
            // fileExists also counts an existing file in existingCount.
            if (!fileExists(fileName)) {
                requestTile(fileName, false);
            }

            // --- now compute all larger and smaller tiles
            while (y <= northWest[1]) {
                while (x <= southEast[0]) {
                    // Checked once per grid point, so stop or a lost connection ends the scan
                    // within one step; tiles already requested or queued are not withdrawn.
                    if (cancelled) {
                        return;
                    }

                    // wait while too many downloads are queued
                    while (pendingTiles.size() > 2000) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                    // Counts the grid points visited, which is logged when the scan ends.
                    numLowestResTiles++;

                    // With a track, only the layer matching zoomLevel is considered at each point;
                    // without one, every layer whose grid the point lies on gets a tile name.
                    boolean hasTrack = track != null;
                    String fileName10 = null, fileName50 = null,
                            fileName200 = null, fileName500 = null, fileName1000 = null;

                    if ((hasTrack && zoomLevel == 0) || !hasTrack) {
                        // ---- 10-square tile at every step
                        fileName10 = SwisstopoUtils.buildTileFileName(key10, key10Base, key10Size, x, y, false);
                    }

                    if ((hasTrack && zoomLevel == 1) || !hasTrack) {
                        // --- 50-square tile only on the zoom1Step grid
                        if (y % zoom1Step == 0 && x % zoom1Step == 0) {
                            fileName50 = SwisstopoUtils.buildTileFileName(key50, key50Base, key50Size, x, y, false);
                        }
                    }

                    if ((hasTrack && zoomLevel == 2) || !hasTrack) {
                        // --- 200-square tile only on the zoom2Step grid, shifted by 2000 in y
                        if (y % zoom2Step == 2000 && x % zoom2Step == 0) {
                            fileName200 = SwisstopoUtils.buildTileFileName(key200, key200Base, key200Size, x, y, false);
                        }
                    }

                    if ((hasTrack && zoomLevel == 3) || !hasTrack) {
                        // --- 500-square tile only on the zoom3Step grid
                        if (y % zoom3Step == 0 && x % zoom3Step == 0) {
                            fileName500 = SwisstopoUtils.buildTileFileName(key500, key500Base, key500Size, x, y, false);
                        }
                    }

                    if ((hasTrack && zoomLevel == 4) || !hasTrack) {
                        // -- 1000-square tile only on the zoom4Step grid, shifted by 10000 in y
                        if (y % zoom4Step == 10000 && x % zoom4Step == 0) {
                            fileName1000 = SwisstopoUtils.buildTileFileName(key1000, key1000Base, key1000Size, x, y, false);
                        }
                    }

                    // Layers that got no name at this point count as existing, so they can never
                    // cause a request.
                    boolean fileName10Exists = true, fileName50Exists = true, fileName200Exists = true, fileName500Exists = true, fileName1000Exists = true;
                    if (fileName10 != null) {
                        fileName10Exists = fileExists(fileName10);
                    }
                    if (fileName50 != null) {
                        fileName50Exists = fileExists(fileName50);
                    }
                    if (fileName200 != null) {
                        fileName200Exists = fileExists(fileName200);
                    }
                    if (fileName500 != null) {
                        fileName500Exists = fileExists(fileName500);
                    }
                    if (fileName1000 != null) {
                        fileName1000Exists = fileExists(fileName1000);
                    }

                    // Only the DTK10, DTK50 and DTK200 tiles pass through the ownership and
                    // licence checks; DTK500 and DTK1000 tiles are requested further down without
                    // them.
                    if (!fileName10Exists || !fileName50Exists || !fileName200Exists) {

                        boolean maxX = false;
                        // True when there is no valid licence; a purchased sector clears it again
                        // below.
                        boolean freeLimit = !LicenseManager.getInstance().hasValidLicense();

                        // The sector is looked up only when ownership or the free limit matters. A
                        // point is allowed unless onlyOwnedSectors is set and its sector is not
                        // purchased, so without a licence an unpurchased sector is still allowed
                        // on a non-owned scan, with freeLimit left true.
                        if (onlyOwnedSectors || freeLimit) {
                            // The sector label built from x and y with "," as separator is the key
                            // for hasSectorAccess.
                            String sectorId = SectorController.getInstance().buildSectorLabel(x, y, ",");
                            boolean sectorPurchased = TileCounter.getInstance().hasSectorAccess(sectorId);

                            if (sectorPurchased) {
                                freeLimit = false;
                            }

                            if (onlyOwnedSectors && !sectorPurchased) {
                                maxX = false;
                            } else {
                                maxX = true;
                            }
                        }
                        else {
                            maxX = true;
                        }

                        if (maxX) {
                            // Requests go ahead when freeLimit is false, or when it is true and
                            // checkLimitExceeded returns true.
                            if ( !freeLimit || (freeLimit && TileCounter.getInstance().checkLimitExceeded())) {

                                if (!fileName10Exists) {
                                    if (track != null) {
                                        // On a track run a name already requested in this run is
                                        // skipped. Range scans have no such check, so the second
                                        // full-range pass requests again any tile whose file does
                                        // not exist yet.
                                        if (!queuedTiles.containsKey(fileName10)) {
                                            queuedTiles.put(fileName10, true);
                                            // freeLimit travels along as ownedOnly, so a tile that
                                            // ends up queued is checked against the free limit
                                            // again when it is popped.
                                            requestTile(fileName10, freeLimit);
                                        }
                                    }
                                    else {
                                        requestTile(fileName10, freeLimit);
                                    }
                                }
                                if (!fileName50Exists) {
                                    if (track != null) {
                                        if (!queuedTiles.containsKey(fileName50)) {
                                            queuedTiles.put(fileName50, true);
                                            requestTile(fileName50, freeLimit);
                                        }
                                    }
                                    else {
                                        requestTile(fileName50, freeLimit);
                                    }
                                }
                                if (!fileName200Exists) {
                                    if (track != null) {
                                        if (!queuedTiles.containsKey(fileName200)) {
                                            queuedTiles.put(fileName200, true);
                                            requestTile(fileName200, freeLimit);
                                        }
                                    }
                                    else {
                                        requestTile(fileName200, freeLimit);
                                    }
                                }
                            }
                        }
                    }

                    // Requested with ownedOnly false at every grid point where the file is
                    // missing, regardless of sector or licence.
                    if (!fileName500Exists) {
                        requestTile(fileName500, false);
                    }

                    if (!fileName1000Exists) {
                        requestTile(fileName1000, false);
                    }

                    x += tileStep;
                }

                // Back to the west edge for the next row, one tileStep further north.
                x = northWest[0];
                y += tileStep;
            }

            Log.v("smma", "STMD finished scanning for onlyOwnedSectors:" + onlyOwnedSectors
                    + " tiles that already existed:" + existingCount
                    + " pendingDownloads.size:" + pendingTiles.size() + " numLowestResTiles:" + numLowestResTiles);
        }


        /**
         * Called once for each finished or failed download. It either hands that download's slot
         * to the next queued tile, leaving activeRequests unchanged, or gives the slot back by
         * decrementing. For example, with five in flight and three tiles queued, the top tile
         * starts and the count stays at five.
         */
        private synchronized void startNextPending() {
            if (activeRequests.get() > 5 || pendingTiles.size() <= 0) {
                activeRequests.decrementAndGet();
                return;
            }

            PendingTile tile = null;
            boolean ownedOnly = false;
            String localPath = null;

            try {
                // Pops until it finds a tile that is kept or the stack is empty; ownedOnly tiles
                // are dropped while checkLimitExceeded returns false. If the last tile popped is
                // dropped, localPath stays null.
                do {
                    tile = pendingTiles.pop();
                    localPath = tile.path;
                    ownedOnly = tile.ownedOnly;
                    if (ownedOnly && !TileCounter.getInstance().checkLimitExceeded()) {
                        tile = null;
                        localPath = null;
                    }

                } while (tile == null && !pendingTiles.empty());
            }
            catch(Exception e) {
                // Any exception while popping, such as popping an empty stack, gives the slot back
                // so the counter does not keep a phantom download.
                activeRequests.decrementAndGet();
                return;
            }

            if (localPath != null) {
                String remotePath = "http://tiles.example/disk/BWMM02/" + localPath;

                com.ralsaria.smma.core.services.DownloadTask downloadTask =
                        new com.ralsaria.smma.core.services.DownloadTask(remotePath, basePath + localPath,
                                com.ralsaria.smma.core.services.DownloadTask.ResourceType.pixelkarte256,
                                true, true,  ownedOnly, this);
                downloadTask.start();
            }
            else {
                // every queued tile was dropped, so the freed slot is given back
                activeRequests.decrementAndGet();
            }
        }

        @Override
        public void onDownloadReceived(String filesId, String localPath, double request_time, boolean fromServer, boolean saveToDatabase, byte[] response, int w, int h) {
            // This listener expects only the saved and failed callbacks, so a call here stops with
            // a runtime exception.
            throw new RuntimeException("STMD wrong downloadFinishedSuccessfull1 called");
        }

        @Override
        public void onDownloadFailed(String filesId, String localPath, double request_time_sec, String responseBody) {
            Log.v("smma", "STMD downloadFinishedWithError:" + filesId + " savedTo:" + localPath + " error:" + responseBody);

            // The slot is handed on before the failure is counted. A response body containing
            // "resolve" or "refused" is taken as no connection and stops the scan; tiles already
            // queued still drain.
            startNextPending();
            tilesFailed++;

            if (responseBody.contains("resolve") || responseBody.contains("refused")) {
                Log.v("smma", "STMD looks like there is no internet connection, abort.");
                cancel();
            }
        }


        @Override
        public void onDownloadSaved(String filesId, String localPath, double request_time_sec, boolean fromServer, boolean saveToDatabase) {
            // Only files that came from the server raise the tile counter; every saved file counts
            // towards tilesDone and the progress message.
            if (fromServer) {
                TileCounter.getInstance().incrementTileCounter();
            }
            startNextPending();
            tilesDone++;
            publishProgress(tilesDone);
        }



        /**
         * Besides answering, it adds one to existingCount for each file found.
         */
        public boolean fileExists(String fileName) {
            File image = new File(basePath + fileName);
            boolean fileExists = false;

            if (image.exists()) {
                fileExists = true;
                existingCount++;
            }
            return fileExists;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Publishes 0 first, so the message appears before any tile has been saved.
            publishProgress(tilesDone);

            // New containers and base path for each run; they have to be set before scanArea and
            // requestTile use them.
            pendingTiles = new Stack<PendingTile>();
            queuedTiles = new HashMap<String, Boolean>();
            basePath = FileUtils.getTilesDir().getAbsolutePath() + "/";

            String downloading = "";

            if (track != null) {
                // Each zoom level reloads the track points and scans a box around every point; the
                // same tile can fall in many boxes, which queuedTiles keeps from being requested
                // twice.
                for (int zoomLevel = 0; zoomLevel <= 4; zoomLevel++) {
                    track.loadPoints();
                    final ArrayList<TrackPoint> trackCoors = track.getPoints();

                    int step = 0;
                    switch (zoomLevel) {
                        case 0:
                            step = tileStep;
                            break;
                        case 1:
                            step = zoom1Step;
                            break;
                        case 2:
                            step = zoom2Step;
                            break;
                        case 3:
                            step = zoom3Step;
                            break;
                        case 4:
                            step = zoom4Step;
                            break;
                    }
                    // The box extends two steps each way, then one more step east and south: size
                    // = 4 × step and the width is 5 × step. At zoom 0 that is 1000 wide, or 6 grid
                    // points per axis at tileStep 200; at zoom 4 it is 100000 wide, or 501 grid
                    // points per axis, because scanArea always walks in tileStep.
                    int offset = step * 2;
                    if (trackCoors == null) {
                        Log.v("smma", "TrackCoors is null");
                    } else {
                        for (TrackPoint point : trackCoors) {
                            int x = point.x;
                            int y = point.y;
                            int westX = (int) Math.floor(x - offset);
                            int northY = (int) Math.ceil(y + offset);
                            westX = SwisstopoUtils.alignDownEasting(westX, step);
                            northY = SwisstopoUtils.snapUpNorthing(northY, step);
                            int size = offset * 2;
                            int eastX = westX + size + step;
                            int southY = northY - size - step;
                            // min holds {west, north} and max {east, south}, the order scanArea
                            // expects for northWest and southEast.
                            int[] min = new int[]{westX, northY};
                            int[] max = new int[]{eastX, southY};


                            // Track scans pass onlyOwnedSectors false, so only the licence and
                            // free-limit checks apply.
                            scanArea(min, max, false, zoomLevel);
                        }
                    }
                }
                downloading = "area ";
            }
            else {

                if (areaMin == null || areaMax == null) {
                    // ---- whole sector range, scanned twice
                    areaMin = new int[]{360000, 5550000};
                    areaMax = new int[]{640000, 5190000};

                    // Both passes check ownership; the second repeats every existence check and
                    // requests again any tile whose file is still missing.
                    scanArea(areaMin, areaMax, true, startZoom);
                    scanArea(areaMin, areaMax, true, startZoom);

                    downloading = "sectors ";
                } else {
                    Log.v("smma", "STMD area download northY:" + areaMin[1] + " westX:" + areaMin[0] + " southY:" + areaMax[1] + " eastX:"
                            + areaMax[0] + " dY:" + (areaMin[1] - areaMax[1]) + " dX:" + (areaMax[0] - areaMin[0]));
                    // A given range is scanned once and without the ownership check.
                    scanArea(areaMin, areaMax, false, startZoom);
                    downloading = "area ";
                }
            }



            // Polls every 5 s until the stack is empty, then waits 5 s more; downloads still in
            // flight at that point are not waited for beyond this.
            try {
                while (pendingTiles.size() > 0) {
                    do {
                        Thread.sleep(5000);
                    }
                    while (pendingTiles.size() > 0);
                }
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // stop waiting and finish up
            } finally {
                if (wakeLock != null) {
                    try {
                        wakeLock.release();
                    } catch (Exception e) {
                    }
                }
                // -99 is the end marker that makes onProgressUpdate clear the message and show the
                // completion alert.
                publishProgress(-99);

                Log.v("smma", "STMD download of " + downloading + " finished successfully! numImagesExisted:" + existingCount + " tilesDownloaded:" + tilesDone + " tilesFailed:" + tilesFailed);

                try {
                    // Delays onPostExecute, and with it hideMessage, by about 10 s after the
                    // completion alert.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Map3DActivity.getController().hideMessage();
        }

        @Override
        protected void onProgressUpdate(Integer... asyncTaskState) {
            int done = asyncTaskState[0];

            // Any value above -2, including the first 0, is a count. For example, 37 with
            // currentSector -1 shows "37 " followed by the downloading2 text; -99 takes the other
            // branch.
            if (done > -2) {

                if (currentSector != -1) {
                    String m1 = AssetController.getInstance().getString("downloading1");
                    String m2 = AssetController.getInstance().getString("downloading2");
                    Map3DActivity.getController().showMessage(done + " " + m1 + " " + currentSector + " " + m2);
                }
                else {
                    String m2 = AssetController.getInstance().getString("downloading2");
                    Map3DActivity.getController().showMessage(done + " " + m2);
                }
            } else {
                Map3DActivity.getController().showMessage("");
                String message = AssetController.getInstance().getString("massloadingdone");
                Map3DActivity.getController().showAlert(message);

            }
        }

        /**
         * A separate no-argument method rather than AsyncTask.cancel(boolean); it only sets the
         * flag that scanArea checks.
         */
        public void cancel() {
            cancelled = true;
        }

    }


}
