/*
 * Coordinates a map screen: it keeps the map centre, target, zoom level, active track and location
 * mode, reacts to location fixes, compass readings and route results, and keeps the bottom bar,
 * message bar and an optional web map image in step. One shared instance is created through
 * getInstance and restores its state from shared preferences, and saveState writes that state
 * back. Location fixes arrive through two callbacks. A passive one always records the last known
 * position, and a GPS one, registered by setLocationMode only in the GPS modes, moves the centre
 * and drives track following and rerouting. Most changes end in requestUpdate, which coalesces
 * status refreshes onto a background thread that formats the chosen StatusInfo.
 */
package app.map3d;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsaria.mapslibrary.ZoomLevelDesc;
import com.ralsaria.smma.Main;
import com.ralsaria.smma.core.services.LocationManager;
import com.ralsaria.smma.gui.Map3DActivity;
import com.ralsaria.smma.gui.MessageBarView;
import com.ralsaria.smma.gui.TrackActivity;

import app.db.Track;
import app.db.TrackDatabase;
import app.db.TrackPoint;
import app.map2.ElevationModel;
import app.map2.SectorController;
import app.map2.TileLayer;
import app.map2.TrackListener;
import app.map2.TrailController;
import app.resources.AssetController;
import app.ui2.TopBarView;
import app.util.AppUtil;
import app.util.CompassSensor;
import app.util.LocationCallback;
import app.util.OrientationListener;
import route.RouteCallback;
import route.TrailRouteCalculator;

public class MapController implements OrientationListener, TrackListener, RouteCallback {

    /**
     * Shared instance, created lazily by getInstance and rebound to a newer activity there.
     */
    private static MapController instance = null;
    /**
     * Latest status text. Posted runnables read this field when they run, so if several posts
     * queue up, each of them shows the most recent text.
     */
    private static String statusText = "";
    /**
     * Text currently on the message bar as read back from it. onRouteResult compares it with the
     * routing notice to decide whether to clear the bar.
     */
    private static String messageText = "";
    private TileLayer tileType = TileLayer.pixelkarte;
    private boolean waypointsEnabled;
    private int activeTrackId;
    /**
     * Selects which kind of line describeStatus builds. It is persisted by ordinal.
     */
    private StatusInfo mapStatusInfo = StatusInfo.uninitialized;
    private SharedPreferences prefs;
    private LocationMode locationMode = LocationMode.allOff;
    private CompassSensor orientationSensor;
    private LocationManager locationService;
    /**
     * -2 marks that no route result is current. Because it differs from -1, the no-active-track
     * id, isRouteCurrent is false when no track is active and no route was computed.
     */
    private int routeId = -2;

    /**
     * Coalescing flags for status refreshes. pendingUpdate records that a refresh was asked for,
     * and updating records that an InfoUpdateTask thread is running. See scheduleUpdate.
     */
    boolean pendingUpdate, updating;
    public MapPosition centerPos;
    private MapPosition targetPos;
    private OverlayController geologyOverlay;
    private Track followedTrack = null;
    private TopBarView bottomBar = null;
    private MessageBarView messageView = null;
    public float azimuth = 0f;
    private float mapScale;
    /**
     * Pan offset of the web map image, reset to zero whenever a new page finishes loading.
     */
    public float offsetX, offsetY;
    public WebView webView = null;
    /**
     * Track being recorded. setActiveTrackId stops it when a different id becomes active, and
     * stopRecording expects it to be non-null.
     */
    private app.map2.Track recordingTrack;
    /**
     * Finished track waiting for the user; finishPendingTrack consumes it and sets this back to
     * null.
     */
    private app.map2.Track pendingTrack;
    private boolean navigating = false;
    private int zoomLevel;
    /**
     * Last fix from the passive listener, with its accuracy. It is null until the first fix, and
     * while null, setMapStatusInfo refuses speedAndDirection.
     */
    public MapPosition lastLocation;
    public Map3DActivity activity;
    /**
     * Set by describeStatus when the centre has no positive elevation, and cleared by
     * onTrackMessage.
     */
    boolean outOfArea = false;
    /**
     * Localized routing text, loaded on the first calculateRoute and kept so onRouteResult can
     * tell whether the bar still shows it.
     */
    private String routingMessage = null;

    /**
     * Each refresh runs on its own thread. The bar is looked up lazily because the activity may
     * not have built it yet, and without a bar nothing is shown, although the finally block still
     * runs. UI work is posted to the UI thread: the waypoint panel refresh directly, and the
     * status text through showStatus.
     */
    private class InfoUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                if (
                    bottomBar == null && activity != null
                ) {
                    bottomBar = activity.getBottomBar();
                }
                if (
                    bottomBar == null ||
                    mapStatusInfo == null
                ) {
                    return;
                }
                AppUtil.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.refreshWaypointPanel();
                    }
                });
                showStatus(describeStatus(mapStatusInfo));
            } finally {
                updating = false;
                // If another update was requested during this one, kick it off again
                scheduleUpdate(false);
            }
        }
    }


    /**
     * Can be called from any thread. It stores the text, then posts showMessageStyled to the UI
     * thread on the controller that Map3DActivity.getController() returns.
     */
    public static void showMessageOnUi(final String p_text, final MessageBarView.MessageStyle style) {
        messageText = p_text;
        AppUtil.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map3DActivity.getController().showMessageStyled(
                        messageText, style
                );
            }
        });
    }

    /**
     * Can be called from any thread; the UI-thread runnable hands the stored text to setInfoText,
     * which needs bottomBar to be set.
     */
    public static void showStatus(String p_text) {
        statusText = p_text;
        AppUtil.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map3DActivity.getController().setInfoText(statusText);
            }
        });
    }

    /**
     * The first call builds the controller with the given activity. Later calls return the same
     * object, and when a different non-null activity is passed, they rebind it so UI calls reach
     * the live activity. A null argument on a later call leaves the binding unchanged.
     */
    public static MapController getInstance(Map3DActivity mapActivity) {
        if (instance == null) {
            instance = new MapController(mapActivity);
        }
        else if (mapActivity != null && mapActivity != instance.activity) {
            instance.activity = mapActivity;
        }
        return instance;
    }

    /**
     * Registers the passive location listener first, so lastLocation fills in whatever the mode,
     * then restores state from preferences. prefs must be assigned before setActiveTrackId, which
     * writes the track id back. setActiveTrackId runs while mapStatusInfo is still uninitialized,
     * so it skips setMapStatusInfo, and the next call applies the stored status.
     */
    public MapController(Map3DActivity activity) {
        this.activity = activity;
        locationService = LocationManager.getInstance();
        locationService.addPassiveListener(locationListener);
        orientationSensor = CompassSensor.getInstance(activity);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // These defaults apply only when nothing has been saved yet; the pair is the grid easting
        // and northing that describeStatus labels E and N.
        centerPos = new MapPosition(
                prefs.getInt("com.ralsaria.bwma.centerpos.x", 512575),
                prefs.getInt("com.ralsaria.bwma.centerpos.y", 5402945)
        );
        // Enums are stored by ordinal, so a stored number past the end of values() throws here,
        // and reordering the constants changes what saved numbers mean.
        tileType = TileLayer.values()[
                prefs.getInt(
                        "com.ralsaria.bwma.activeTileType",
                        tileType.ordinal()
                )
        ];
        waypointsEnabled = prefs.getBoolean("com.ralsaria.bwma.doWaypoints", true);
        setActiveTrackId(prefs.getInt("com.ralsaria.bwma.activeTrack_id", -1));
        setMapStatusInfo(StatusInfo.values()[
                prefs.getInt("com.ralsaria.bwma.activeMapStatusInfo", StatusInfo.centerPosCH1903.ordinal())
        ]);
        mapScale = prefs.getFloat("com.ralsaria.bwma.scale", 1f);
        setZoomLevel(prefs.getInt("com.ralsaria.bwma.zoomLevel", 4));
        prefs.getBoolean("com.ralsaria.bwma.hideTargetPosArrow", false);
        prefs.getBoolean("com.ralsaria.bwma.hideLastKnownPosArrow", false);

        ElevationModel.getInstance().addListener(this);
    }

    /**
     * Only requestUpdate passes true and sets pendingUpdate. The call from the task's finally
     * block passes false and only drains a request that is already pending. Example: three
     * requestUpdate calls while a task runs set pendingUpdate once, and when the task ends, one
     * new thread serves all three.
     */
    private void scheduleUpdate(boolean fromTrackListener) {
        if (fromTrackListener) {
            pendingUpdate = true;
        }
        // A running task picks this request up in its finally block.
        if (updating) {
            return;
        }
        if (pendingUpdate) {
            updating = true;
            pendingUpdate = false;
            new Thread(new InfoUpdateTask()).start();
        }
    }

    /**
     * Called from setZoomLevel, including once during construction, and ends with a status refresh
     * so the line is rebuilt for the new level.
     */
    private void applyZoomLevel() {
        getScaleForZoom(zoomLevel);
        requestUpdate();
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public MapPosition getTargetPos() {
        return targetPos;
    }

    /**
     * Builds a WMS 1.1.1 GetMap request for an image the size of the web view, centred on
     * centerPos. Ground width is view pixels times tile metres over tile pixel width, times the
     * scale correction, divided by the zoom scale. Example: w 1080, h 1920, 1000 m tiles of 250
     * px, correction 1 and zoom scale 1 give rx 4320 and ry 7680. With centre 500000, 5400000, the
     * box runs from 497840,5396160 to 502160,5403840. Needs webView attached and activity.mapView
     * set.
     */
    public String buildMapUrl() {
        long w = Math.round(webView.getWidth());
        long h = Math.round(webView.getHeight());
        ZoomLevelDesc zoomLevel = activity.mapView.getLevel();
        float rx = w *
                zoomLevel.getTileMeters() / zoomLevel.getPixelsx() *
                zoomLevel.getScaleCorr() /
                activity.mapView.getZoomScale()
        ;
        // The height uses the same pixel-width divisor as the width, so pixels are taken as
        // square.
        float ry = h *
                zoomLevel.getTileMeters() / zoomLevel.getPixelsx() *
                zoomLevel.getScaleCorr() /
                activity.mapView.getZoomScale()
        ;
        // Each edge is rounded on its own around the centre. BBOX lists min x, min y, max x, max
        // y, the order WMS 1.1.1 expects.
        int xleft  = (int) Math.round(centerPos.gridX - rx / 2.0);
        int xright = (int) Math.round(centerPos.gridX + rx / 2.0);
        int ybottom= (int) Math.round(centerPos.gridY - ry / 2.0);
        int ytop   = (int) Math.round(centerPos.gridY + ry / 2.0);

        // The grid values go straight into BBOX under the SRS named here, so centerPos must be in
        // that grid. The EXCEPTIONS setting makes errors come back drawn into the returned image
        // instead of as a separate document.
        final String mapURL = "https://owsproxy.lgl-bw.de/owsproxy/ows/WMS_Maps4BW?" +
                "VERSION=1.1.1&REQUEST=GetMap&SERVICE=WMS&LAYERS=webatlasde&STYLES=default&" +
                "SRS=EPSG:25832&BBOX=" + xleft + "," + ybottom + "," +
                + xright + "," + ytop + "&WIDTH=" + w + "&HEIGHT=" + h + "&" +
                "FORMAT=image/png&BGCOLOR=0xffffff&TRANSPARENT=TRUE&" +
                "EXCEPTIONS=application/vnd.ogc.se_inimage";

        // Screen metrics are read only for the log lines below; the request itself uses the web
        // view's size.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        Log.v("bwma", "Real screenwidth=" + dm.widthPixels + " screenheight=" + dm.heightPixels);
        Log.v("bwma", "w="+w+"; h="+h+"; rx="+rx+"; ry="+ry+"; centerPos.x="+centerPos.gridX+"; centerPos.y="+centerPos.gridY+"; xleft="+xleft+"; xright="+xright+"; ybottom= "+ybottom+"; ytop="+ytop);
        Log.v("bwma", "Maps4BWURL: " + mapURL);
        return mapURL;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * routeId is reset first so that, once via points exist again, the next fix triggers a new
     * route instead of treating an old one as current.
     */
    public void clearTrack() {
        resetRouteId();
        setActiveTrackId(-1);
    }

    public Boolean hasPendingTrack() {
        return pendingTrack != null;
    }

    /**
     * Becomes true once onRouteResult makes the calculated track active. While it is false and via
     * points exist, gpsListener recalculates the route on every fix.
     */
    public boolean isRouteCurrent() {
        return routeId == activeTrackId;
    }

    /**
     * Only removes the GPS listener, and only when no track is recording; it never registers the
     * listener.
     */
    public void startGpsIfNeeded() {
        if (recordingTrack == null) {
            locationService.removeListener(gpsListener);
        }
    }

    /**
     * Reapplies the stored location mode so that listeners are registered again, for instance
     * after a permission request left the mode set but unregistered. It then refreshes the status
     * and the map.
     */
    public void onForeground() {
        Log.v("smma", "Map3DC app entered foreground!");
        setLocationMode(locationMode);
        requestUpdate();
        if (activity.mapView != null) {
            activity.mapView.recompute(false);
        }
    }

    public void onBackground() {
    }

    public void requestUpdate() {
        scheduleUpdate(true);
    }

    /**
     * Does nothing unless the openMap preference is on. It wraps the GetMap URL in a minimal page
     * whose image fills the view width and loads it on the UI thread. The page-finished hook from
     * attachWebView then resets zoom and pan.
     */
    public void showMapInWeb() {
        boolean openMap = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity).getBoolean(
                "com.ralsaria.bwma.openMap",
                false
        );
        if (! openMap) {
            return;
        }

        final String mapURL = buildMapUrl();

        final String html =
            "<html>" +
                "<head>" +
                    "<title>" +
                        "Example" +
                    "</title>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>" +
                    "<style>" +
                        "* {margin:0; padding: 0;}" +
                    "</style>" +
                "</head>" +
            "<body>" +
                "<img width=100% src=\"" + mapURL + "\" />" +
            "</body>" +
        "</html>";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadData(html, "text/html", null);
            }
        });
    }

    public void resetRouteId() {
        routeId = -2;
    }

    /**
     * Each value is written with its own synchronous commit, so a failure partway leaves the
     * earlier keys saved. Any exception is logged and swallowed. Enums are saved by ordinal and
     * read back the same way in the constructor.
     */
    public void saveState() {
        try {
            prefs.edit().putInt(
                    "com.ralsaria.bwma.centerpos.x", centerPos.gridX
            ).commit();
            prefs.edit().putInt(
                    "com.ralsaria.bwma.centerpos.y", centerPos.gridY
            ).commit();
            prefs.edit().putInt(
                    "com.ralsaria.bwma.activeTileType",
                    tileType.ordinal()
            ).commit();
            prefs.edit().putBoolean(
                    "com.ralsaria.bwma.doWaypoints", waypointsEnabled
            ).commit();
            prefs.edit().putInt(
                    "com.ralsaria.bwma.activeTrack_id", activeTrackId
            ).commit();
            prefs.edit().putInt(
                    "com.ralsaria.bwma.activeMapStatusInfo",
                    mapStatusInfo.ordinal()
            ).commit();
            prefs.edit().putFloat(
                    "com.ralsaria.bwma.scale", mapScale
            ).commit();
            prefs.edit().putInt(
                    "com.ralsaria.bwma.zoomLevel", zoomLevel
            ).commit();
        } catch (Exception e) {
            Log.e("bwma", "Save State failed");
        }
    }

    /**
     * Multiplies the current view scale, so repeated steps compound: 1.2 then 1.5 gives 1.8. The
     * scale returns to 1 when the next page finishes loading. Does nothing unless openMap is on.
     */
    public void zoomWebView(float scale) {
        boolean openMap = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity).getBoolean(
                "com.ralsaria.bwma.openMap",
                false
        );
        if (! openMap) {
            return;
        }
        webView.setScaleX(
                webView.getScaleX() * scale
        );
        webView.setScaleY(
                webView.getScaleY() * scale
        );
    }

    /**
     * Guards the two kinds of status that need data. A request for speedAndDirection without a
     * passive fix is ignored, unless that status is already selected, in which case it falls back.
     * A request for track with no active track falls back when track is already selected and is
     * otherwise stored. A fallback to uninitialized becomes centerPosCH1903, so after this call
     * the field is never uninitialized. Example: with no fix and scale selected, requesting
     * speedAndDirection leaves scale in place.
     */
    public void setMapStatusInfo(StatusInfo p_mapStatusInfo) {
        if (
            p_mapStatusInfo == StatusInfo.speedAndDirection &&
            lastLocation == null
        ) {
            if (mapStatusInfo == StatusInfo.speedAndDirection) {
                p_mapStatusInfo = StatusInfo.uninitialized;
                mapStatusInfo = p_mapStatusInfo;
            }
        }
        else if (
            p_mapStatusInfo == StatusInfo.track &&
            activeTrackId == -1
        ) {
            if (mapStatusInfo == StatusInfo.track) {
                p_mapStatusInfo = StatusInfo.uninitialized;
            }
            mapStatusInfo = p_mapStatusInfo;
        }
        else {
            mapStatusInfo = p_mapStatusInfo;
        }
        if (mapStatusInfo == StatusInfo.uninitialized) {
            mapStatusInfo = StatusInfo.centerPosCH1903;
        }
        requestUpdate();
    }

    /**
     * Switching to a different id while recording stops the recording without opening the editor.
     * The id is persisted with apply, which is asynchronous, unlike the commits in saveState.
     * Clearing editingTrack makes updateFollowedTrack look up the new id. Reapplying the status
     * lets track status fall back once the id is -1.
     */
    public void setActiveTrackId(int id) {
        if (
            recordingTrack != null &&
            recordingTrack.getTrackId() != id
        ) {
            Log.v("smma", "Map3DC: setActiveTrack_id: stop recording track and switch to new id...");
            stopRecording(false);
        }
        activeTrackId = id;
        prefs.edit().putInt(
                "com.ralsaria.bwma.activeTrack_id", activeTrackId
        ).apply();
        if (activity != null && activity.mapView != null) {
            activity.editingTrack = null;
        }
        updateFollowedTrack();
        // Skipped during construction, where the status is still uninitialized and the constructor
        // sets it right after.
        if (mapStatusInfo != StatusInfo.uninitialized) {
            setMapStatusInfo(mapStatusInfo);
        }
    }

    /**
     * Takes longitude first, but MapPosition is built latitude first, matching the other WGS
     * constructions here; the grid position is derived from that. Unlike setCenterPos, this does
     * not turn off GPS following.
     */
    public void setCenterPosition(float lon, float lat, boolean pMoving) {
        centerPos = new MapPosition(lat, lon);
        centerPos.wgsToGrid();
        activity.mapView.setCenter(new PointF(lon, lat));
    }

    /**
     * A manual move (pMoving true) drops GPS following, since the next fix would otherwise pull
     * the centre back; fixes themselves pass false. The grid values are written into the existing
     * centerPos and converted to WGS for the map view, which takes longitude as x.
     */
    public void setCenterPos(int x, int y, boolean pMoving) {
        if (pMoving) {
            disableGpsOnManualMove();
        }
        centerPos.gridX = x;
        centerPos.gridY = y;
        centerPos.gridToWgs();
        activity.mapView.setCenter(new PointF((float)centerPos.lon, (float)centerPos.lat));
    }

    /**
     * Must be called before buildMapUrl, showMapInWeb or zoomWebView, which all use webView. Each
     * finished page holds an image computed for the current view, so the scale and pan applied to
     * the old image are reset.
     */
    public void attachWebView(WebView p_webView) {
        webView = p_webView;
        webView.setWebViewClient(new WebViewClient() {
             @Override
             public void onPageFinished(WebView view, String url) {
                 webView.setScaleX(1);
                 webView.setScaleY(1);
                 webView.setTranslationX(0f);
                 webView.setTranslationY(0f);
                 offsetX = offsetY =0;
             }
        });
        webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
            }
        });
    }

    public void showMessage(String message) {
        showMessageStyled(message, MessageBarView.MessageStyle.messageInBlack);
    }

    /**
     * Changes views, so it must run on the UI thread. The text is replaced only when no cancelable
     * message is showing, when the new message is itself cancelable, or when it is empty.
     * Otherwise the visible text stays, though the new style still applies and can hide its close
     * button. messageText is read back from the bar, so it matches what is shown.
     */
    public void showMessageStyled(String message, MessageBarView.MessageStyle style) {
        if (messageView == null) {
            if (activity != null) {
                messageView = activity.getTrackBar();
            }
        }
        if (
            messageView != null &&
            message != null
        ) {
            if (
                messageView.closeButton.getVisibility() == View.INVISIBLE ||
                style.equals(MessageBarView.MessageStyle.withCancelButton) || message.length() < 1
            ) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setMessage(message);
            }
            messageText = messageView.getMessage();
            switch (style) {
                case messageInBlack:
                    messageView.messageText.setTextColor(Color.WHITE);
                    messageView.closeButton.setVisibility(View.INVISIBLE);
                    break;
                case messageInRed:
                    messageView.messageText.setTextColor(Color.RED);
                    messageView.closeButton.setVisibility(View.INVISIBLE);
                    break;
                case withCancelButton:
                    messageView.messageText.setTextColor(Color.WHITE);
                    messageView.closeButton.setVisibility(View.VISIBLE);
                    break;
            }
            // hide messageView again, if no message
            if (messageText.length() < 1) {
                hideMessage();
                updateButtons();
            }
        }
    }

    public void setMessageView(MessageBarView messageView) {
        this.messageView = messageView;
    }

    /**
     * The mode is stored before the permission check. When permission is missing, the mode is
     * therefore already set, but no listener is registered and the buttons are not refreshed;
     * onForeground reapplies the mode later. allOff and compassOnly drop the followed track, while
     * gps and simulation reload it from the active id.
     */
    public void setLocationMode(LocationMode p_locationMode) {
        locationMode = p_locationMode;
        switch (locationMode) {
            case allOff:
                locationService.removeListener(gpsListener);
                orientationSensor.removeListener(this);
                // allOff and simulation both reset the azimuth, but only allOff also turns the map
                // view back to north.
                azimuth = 0;
                activity.mapView.setAzimuth(0);
                clearFollowedTrack();
                break;
            case gps:
                if (! activity.hasLocationPermission()) {
                    activity.requestPermissions(
                        new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        },
                        43
                    );
                    return;
                }
                locationService.addListener(gpsListener, true);
                orientationSensor.removeListener(this);
                updateFollowedTrack();
                break;
            case gpsAndCompass:
                if (! activity.hasLocationPermission()) {
                    activity.requestPermissions(
                            new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                            },
                            43
                    );
                    return;
                }
                locationService.addListener(gpsListener, true);
                orientationSensor.addListener(this);
                break;
            case compassOnly:
                locationService.removeListener(gpsListener);
                orientationSensor.addListener(this);
                clearFollowedTrack();
                break;
            case simulation:
                locationService.removeListener(gpsListener);
                orientationSensor.removeListener(this);
                azimuth = 0;
                updateFollowedTrack();
                break;
        }
        updateButtons();
    }

    /**
     * Expects bottomBar to be set; showStatus calls it on the UI thread.
     */
    public void setInfoText(String s) {
        bottomBar.statusText.setText(s);
    }

    /**
     * The routing notice is cleared only if the bar still shows it, so other messages stay. On
     * success, routeId takes the new track id before setActiveTrackId runs, which makes
     * isRouteCurrent true and stops recalculation on every fix.
     */
    @Override
    public void onRouteResult(app.map2.Track p_track) {
        if (messageText.equals(routingMessage)) {
            showMessageOnUi("", MessageBarView.MessageStyle.messageInBlack);
        }
        if (p_track == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                // A dialog needs a live window, so it is skipped while the activity is finishing
                // and a stack trace is printed instead.
                if (! activity.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(
                                AssetController.getInstance().getString("warning")
                        );
                        builder.setMessage(
                                AssetController.getInstance().getString("noroute")
                        );
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                AssetController.getInstance().getString("OK"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        );
                        builder.create().show();
                    }
                    else {
                        new Exception("Wanted to show AlertDialog but activity isFinishing").printStackTrace();
                    }
                }
            });
            Log.v("smma", "Track calculation finished unsuccessfully.");
        } else {
            routeId = p_track.getTrackId();
            setActiveTrackId(p_track.getTrackId());
        }
    }

    /**
     * Delivered only while the compass listener is registered, which setLocationMode does in
     * gpsAndCompass and compassOnly. Pitch and roll are not used.
     */
    @Override
    public void onOrientation(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        activity.mapView.setAzimuth(azimuth);
    }

    public void setBottomBar(TopBarView bottomBar) {
        this.bottomBar = bottomBar;
    }

    /**
     * The message text is not used; any message clears the out-of-area flag that describeStatus
     * sets.
     */
    @Override
    public void onTrackMessage(String message) {
        if (outOfArea) {
            outOfArea = false;
        }
    }

    /**
     * pt carries longitude in x and latitude in y. The grid form is derived and kept in targetPos,
     * and the map marker gets the same WGS point.
     */
    public void setTargetPosition(PointF pt) {
        targetPos = new MapPosition(pt.y, pt.x);
        targetPos.wgsToGrid();

        activity.mapView.setTargetPos(
                new PointF(
                    (float) targetPos.lon,
                    (float) targetPos.lat
                )
        );
    }

    /**
     * Copies the centre's grid position and converts it to WGS, then passes through
     * setTargetPosition, which replaces targetPos with a new object built from that WGS point.
     */
    public void resetTargetToCenter() {
        if (targetPos == null) {
            targetPos = new MapPosition(centerPos.gridX, centerPos.gridY);
        } else {
            targetPos.gridX = centerPos.gridX;
            targetPos.gridY = centerPos.gridY;
        }
        targetPos.gridToWgs();
        setTargetPosition(new PointF((float)targetPos.lon, (float)targetPos.lat));
    }

    public void setZoomLevel(int p_zoomLevel) {
        zoomLevel = p_zoomLevel;
        applyZoomLevel();
        // hide geology if level is different
        if (p_zoomLevel != 3 && geologyOverlay != null) {
            geologyOverlay.setGeologyOverlayVisibility(false);
        }
    }

    /**
     * Builds and shows the dialog directly, so callers must be on the UI thread and the activity
     * must still have a window.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                AssetController.getInstance().getString("OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Priority order: an open recording is saved and opened, then a pending track is opened in the
     * track editor, and only otherwise does the location mode advance.
     */
    public void onLeftButton() {
        if (activity.currentTrack != null) {
            activity.saveAndOpenTrack();
        } else if (hasPendingTrack()) {
            finishPendingTrack(true);
        } else {
            cycleLocationMode();
        }
    }

    /**
     * The pending track is cleared and the buttons are updated before the editor opens, so the
     * left button no longer shows the recording icon. When doOpen is true, a pending track must
     * exist, because its id is read. The editor opens without a default name, with request code 1.
     */
    public void finishPendingTrack(boolean doOpen) {
        app.map2.Track track = pendingTrack;
        pendingTrack = null;
        updateButtons();
        if (doOpen) {
            Intent intent = new Intent(activity, TrackActivity.class);
            intent.putExtra("_id", track.getTrackId());
            intent.putExtra("setDefaultName", false);
            activity.startActivityForResult(intent, 1);
        }
    }

    public void clearFollowedTrack() {
        followedTrack = null;
    }

    /**
     * Requires a recording track. If the track reports that stopping failed, activeTrackId is set
     * to -1 directly, without the side effects of setActiveTrackId, and the editor is not opened.
     * Otherwise, when open is true, the editor opens with a default name.
     */
    public void stopRecording(boolean open) {
        int trackId = recordingTrack.getTrackId();
        if (! recordingTrack.stopRecording()) {
            activeTrackId = -1;
            open = false;
        }
        recordingTrack = null;
        updateButtons();
        if (open) {
            Intent intent = new Intent(activity, TrackActivity.class);
            intent.putExtra("_id", trackId);
            intent.putExtra("setDefaultName", true);
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Registered by setLocationMode in the gps modes, and also called directly by the passive
     * listener in debug simulation.
     */
    public LocationCallback gpsListener = new LocationCallback() {

        @Override
        public void onLocation(Location location) {
            // Ignore unsolicited locations
            if (
                locationMode == LocationMode.gps ||
                locationMode == LocationMode.gpsAndCompass ||
                Main.DEBUG && locationMode == LocationMode.simulation
            ) {
                // Converts the fix to the grid. When a track is followed, directions are given for
                // this fix and its accuracy, and the target moves to the next track point when one
                // is found.
                MapPosition fix = new MapPosition(location.getLatitude(), location.getLongitude());
                fix.wgsToGrid();
                if (followedTrack != null) {
                    PointF pt = new PointF((float) fix.lon, (float) fix.lat);
                    TrackPoint nextPoint = followedTrack.findNextTrackPoint(pt);
                    followedTrack.provideDirections(pt, location.getAccuracy(), activity, "com.ralsaria.smma.volume");
                    if (nextPoint != null) {
                        setTargetPosition(nextPoint.getCoor());
                    }
                }
                // pMoving is false so GPS following stays on, because this move comes from the fix
                // itself.
                setCenterPos(fix.gridX, fix.gridY, false);
                // Reroutes from the new centre while via points exist and the active track is not
                // the route result. Once onRouteResult makes the route active, later fixes stop
                // starting new calculations.
                if (TrailController.getSharedInstance().hasViaPoints() && ! isRouteCurrent()) {
                    calculateRoute(centerPos);
                }

                if (PreferenceManager.getDefaultSharedPreferences(AppUtil.activity).getBoolean(
                        "com.ralsaria.bwma.openMap", false)
                ) {
                    showMapInWeb();
                }

                requestUpdate();
            }
            // In any other mode the listener unregisters itself, so a fix that arrives after a
            // mode change stops further deliveries. In debug simulation the direct call from the
            // passive listener reaches this line too.
            if (locationMode != LocationMode.gps && locationMode != LocationMode.gpsAndCompass) {
                locationService.removeListener(gpsListener);
            }
        }

        // Lets the location service impose a mode. Only the field and the buttons change here;
        // listeners are not registered or removed.
        @Override
        public void onLocationModeChanged(LocationMode locationMode) {
            MapController.this.locationMode = locationMode;
            updateButtons();
        }
    };

    /**
     * Registered passively in the constructor. It keeps lastLocation and the last-known-position
     * marker current in every location mode.
     */
    LocationCallback locationListener = new LocationCallback() {
        @Override
        public void onLocation(Location location) {
            lastLocation = new MapPosition(
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy()
            );
            lastLocation.wgsToGrid();
            activity.mapView.setLastLocation(
                new PointF(
                    (float)lastLocation.lon,
                    (float)lastLocation.lat
                )
            );
            // Debug simulation reuses the GPS path without registering gpsListener.
            if (Main.DEBUG && locationMode == LocationMode.simulation) {
                gpsListener.onLocation(location);
            }
            requestUpdate();
        }

        @Override
        public void onLocationModeChanged(LocationMode locationMode) {
        }
    };

    /**
     * In debug builds, allOff goes to simulation and simulation goes to gps; after that the normal
     * cycle applies: allOff, gps, gpsAndCompass, back to allOff. compassOnly, set by a manual
     * move, returns to allOff. Outside debug builds, simulation stays unchanged.
     */
    public void cycleLocationMode() {
        LocationMode newMode;
        if (Main.DEBUG) {
            if (locationMode == LocationMode.allOff) {
                newMode = LocationMode.simulation;
                setLocationMode(newMode);
                return;
            } else if (locationMode == LocationMode.simulation) {
                newMode = LocationMode.gps;
                setLocationMode(newMode);
                return;
            }
        }
        switch (locationMode) {
            case allOff:
                newMode = LocationMode.gps;
                break;
            case gps:
                newMode = LocationMode.gpsAndCompass;
                break;
            case gpsAndCompass:
            case compassOnly:
                newMode = LocationMode.allOff;
                break;
            default:
                return;
        }
        setLocationMode(newMode);
    }

    /**
     * Only starts when via points exist. The routing notice is shown first. The calculator
     * receives this controller as its callback, and onRouteResult later clears the notice and
     * activates the result. A null start, or an exception while starting, is only logged, and no
     * route is requested.
     */
    public void calculateRoute(MapPosition startCoor) {
        if(startCoor==null) {
            Log.v("smma", "Map3DC cannot initiate new route calculation due startCoor is null");
            new Exception("Map3DC cannot initiate new route calculation due startCoor is null");
        } else if (TrailController.getSharedInstance().hasViaPoints()) {
            try {
                if (routingMessage == null) {
                    routingMessage = AssetController.getInstance().getString("routing");
                }
                showMessage(routingMessage);
                new TrailRouteCalculator(
                        startCoor,
                        TrailController.getSharedInstance().getViaPoints(),
                        this
                );
            } catch (Exception e) {
                Log.v("smma", "Map3DC newTrailRouteCalculator:"+e.getMessage());
            }
        }
    }

    /**
     * Following stops but the compass stays on: gps becomes allOff and gpsAndCompass becomes
     * compassOnly. The second check cannot fire after the first, since allOff is neither of these
     * modes.
     */
    public void disableGpsOnManualMove() {
        if (locationMode == LocationMode.gps) {
            setLocationMode(LocationMode.allOff);
        }
        if (locationMode == LocationMode.gpsAndCompass) {
            setLocationMode(LocationMode.compassOnly);
        }
    }

    /**
     * Finds the bar lazily, like showMessageStyled. It hides both the close button and the bar but
     * keeps the bar's text, then refreshes the buttons.
     */
    public void hideMessage() {
        if (messageView == null) {
            if (activity != null) {
                messageView = activity.getTrackBar();
            }
        }
        if (messageView == null) {
            return;
        }
        messageView.closeButton.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.INVISIBLE);
        updateButtons();
    }

    /**
     * While a recording runs, the left button shows the recording icon and the recording notice is
     * shown. A pending track only sets the icon. Otherwise a leftover recording notice is cleared,
     * and the icon follows the location mode.
     */
    public void updateButtons() {
        if (bottomBar == null) {
            bottomBar = activity.getBottomBar();
        }
        if (activity.currentTrack != null) {
            bottomBar.setLeftButtonBitmap("ButtonIconRecording");
            if (messageView == null) {
                if (activity != null) {
                    messageView = activity.getTrackBar();
                }
            }
            if (messageView != null) {
                Map3DActivity.getController().showMessage(
                        AssetController.getInstance().getString("recording") +
                                "\n" +
                                AssetController.getInstance().getString("recording1") +
                                "\n" +
                                AssetController.getInstance().getString("recording2")
                );
            }
        } else if (hasPendingTrack()) {
            bottomBar.setLeftButtonBitmap("ButtonIconRecording");
        } else {
            //hide old recording messages
            if (
                messageView != null &&
                messageView.messageText.getText().toString().contains(
                        AssetController.getInstance().getString("recording")
                )
            ) {
                messageView.setVisibility(View.INVISIBLE);
                messageView.setMessage("");
            }
            switch (locationMode) {
                case allOff:
                    bottomBar.setLeftButtonBitmap("IconcrossWires");
                    break;
                case gps:
                    bottomBar.setLeftButtonBitmap("IconCrossWiresBlue");
                    break;
                case gpsAndCompass:
                    bottomBar.setLeftButtonBitmap("IconCrossWiresCompass");
                    break;
                case compassOnly:
                    bottomBar.setLeftButtonBitmap("IconCrossWiresCompassOnly");
                    break;
                case simulation:
                    bottomBar.setLeftButtonBitmap("IconCoordinatesWhite");
                    break;
            }
        }
    }

    /**
     * Setting the flag disables the trail; clearing it only changes the flag.
     */
    public void setRecordingActive(boolean p_navigating) {
        navigating = p_navigating;
        if (navigating) {
            TrailController.getSharedInstance().disableTrail();
        }
    }

    /**
     * -1 means no track, so any non-negative id counts as active.
     */
    public boolean hasActiveTrack() {
        return activeTrackId > -1;
    }

    public void setWaypointsEnabled(boolean p_waypointsEnabled) {
        waypointsEnabled = p_waypointsEnabled;
    }

    public boolean isWaypointsEnabled() {
        return waypointsEnabled;
    }

    /**
     * Drops the activity's cached points of interest so they are rebuilt under the new setting,
     * then recomputes the map if the map view exists.
     */
    public void toggleWaypoints() {
        waypointsEnabled = !waypointsEnabled;
        if (activity != null) {
            activity.cachedPois = null;
        }
        if (activity != null && activity.mapView != null) {
            activity.cachedPois = null;
            activity.mapView.recompute(false);
        }
    }

    /**
     * Loads the active track only when no track is followed or the followed track's id differs,
     * reusing activity.editingTrack when it is set. setActiveTrackId clears that field first, so a
     * new id is looked up in the database. A failed lookup resets the active id to -1, and that
     * nested call clears the followed track without another lookup.
     */
    public void updateFollowedTrack() {
        if (
                activeTrackId > -1 &&
                (
                        followedTrack == null ||
                        activeTrackId != followedTrack.getId()
                )
        ) {

            try {
                if (activity.editingTrack == null) {
                    activity.editingTrack = TrackDatabase.instance.getTrack(
                            activeTrackId
                    );
                }
                followedTrack = activity.editingTrack;
            } catch (Exception e) {
                Log.v("smma", "Map3DC track to follow not found:" + e.getMessage());
                setActiveTrackId(-1);
                e.printStackTrace();
            }
        }
        if (
                activeTrackId > -1 &&
                followedTrack != null && followedTrack.getFirstPoint() != null
        ) {
            // The first track point becomes the target. A track without points is not followed.
            setTargetPosition(followedTrack.getFirstPoint().getCoor());
        } else {
            clearFollowedTrack();
        }
    }

    public StatusInfo getMapStatusInfo() {
        return mapStatusInfo;
    }

    public int getActiveTrackId() {
        return activeTrackId;
    }

    public MapPosition getLastLocation() {
        return lastLocation;
    }

    /**
     * Returns the scale value for a zoom level; for example, level 2 gives 200000. Levels -1 and 0
     * share 10000, and any level outside -2 to 5 gives 0.
     */
    public float getScaleForZoom(int zoomLevel) {
        float scale = 0f;
        switch(zoomLevel) {
            case -2:
                scale = 5000f;
                break;
            case -1:
            case 0:
                scale = 10000f;
                break;
            case 1:
                scale = 50000f;
                break;
            case 2:
                scale = 200000f;
                break;
            case 3:
                scale = 500000f;
                break;
            case 4:
                scale = 1000000f;
                break;
            case 5:
                scale = 10000000f;
                break;
        }
        return scale;
    }

    /**
     * Runs on the InfoUpdateTask thread. Kinds of status without a branch, including the target
     * ones and uninitialized, give an empty string.
     */
    public String describeStatus(StatusInfo pStatusInfo) {
        switch (pStatusInfo) {
            case centerPosCH1903:
                ElevationModel elevationModel = ElevationModel.getInstance();
                int elev = (int) Math.round(
                        elevationModel.getElevation(
                                centerPos.gridX, centerPos.gridY
                        )
                );
                // A non-positive elevation is treated as outside the elevation model: the
                // coordinates are shown alone and outOfArea is set. Example: centre 500000,
                // 5400000 with elevation 731.6 gives "E 500000   N 5400000  732".
                if (elev > 0) {
                    return "E " + Math.round(centerPos.gridX) + "   N " +
                            Math.round(centerPos.gridY) + "  " + elev;
                } else {
                    outOfArea = true;
                    return "E " + Math.round(centerPos.gridX) + "   N " +
                            Math.round(centerPos.gridY);
                }
            case centerPosWGS84:
                Location lastFix = LocationManager.getInstance().getLocation();
                // WGS is refreshed from the grid first, so the formatted position matches the
                // current centre.
                centerPos.gridToWgs();
                String status = centerPos.format();
                if (
                    (locationMode == LocationMode.gps || locationMode == LocationMode.gpsAndCompass) &&
                    lastFix != null && lastFix.hasAltitude()
                ) {
                    // A fix older than 30 seconds still shows its altitude, but in parentheses to
                    // mark it as stale.
                    if ((System.currentTimeMillis() - lastFix.getTime()) > 30000) {
                        return status + "  (" + (int) Math.round(
                                lastFix.getAltitude()) + ")";
                    } else {
                        return status + "  " +
                                (int) Math.round(lastFix.getAltitude());
                    }
                }
                return status;
            case track:
                if (activity.editingTrack != null) {
                    TrackPoint neighbor = null;
                    if (targetPos != null) {
                        neighbor = activity.editingTrack.findNextTrackPoint(
                                new PointF(
                                        (float) targetPos.lon,
                                        (float) targetPos.lat
                                )
                        );
                    }
                    // The summary index is the point before the target's nearest track point,
                    // clamped to 0; with no target or no match it is 0. Example: a match at index
                    // 5 gives 4, and a match at index 0 gives 0.
                    int index = 0;
                    if (neighbor != null) {
                        index = neighbor.getIndex() - 1;
                        if (index < 0) {
                            index = 0;
                        }
                    }
                    // Parentheses mark a summary shown while the position is not being tracked.
                    if (
                            locationMode == LocationMode.gps ||
                            locationMode == LocationMode.gpsAndCompass ||
                            locationMode == LocationMode.simulation
                    ) {
                        return activity.editingTrack.formatSummary(index);
                    } else {
                        return "(" + activity.editingTrack.formatSummary(index) + ")";
                    }
                }
                return "";
            case speedAndDirection:
                final Location location = LocationManager.getInstance().getLocation();
                if (location == null) {
                    return "";
                }
                String ret = "";
                // Speed is in metres per second, and multiplying by 3.6 gives km/h, so 2.5 m/s
                // shows as 9. Any missing value shows as "--".
                if (location.hasSpeed()) {
                    ret += String.valueOf(
                            (int) Math.round(location.getSpeed() * 3.6)
                    );
                } else {
                    ret += "--";
                }
                ret += AssetController.getInstance().getString("kmh") + "" + " ";
                if (location.hasBearing()) {
                    ret += String.valueOf(Math.round(location.getBearing()));
                } else {
                    ret += "--";
                }
                ret += "\u00b0  ";
                if (location.hasAltitude()) {
                    ret += String.valueOf(
                            (int) Math.round(location.getAltitude())
                    );
                } else {
                    ret += "--";
                }
                return ret + AssetController.getInstance().getString("mum") + "  ";
            case sheetAtCenterPos:
                SectorController sectorController = SectorController.getInstance();
                return sectorController.findSheetName(
                        centerPos.gridX,
                        centerPos.gridY,
                        zoomLevel
                );
            case sectionsAtCenterPos:
                SectorController sectorController2 = SectorController.getInstance();
                return sectorController2.getSheetLabel(
                        sectorController2.getSectorFlags(
                                centerPos.gridX, centerPos.gridY
                        )
                );
            case scaleInCm:
                DisplayMetrics dm = new DisplayMetrics();
                Display display = AppUtil.activity.getWindowManager().getDefaultDisplay();
                display.getMetrics(dm);
                return "";
            case scale:
                // The zoom scale is shown as a truncated percentage, so 1.256 gives 125%.
                return "1 : " +
                        activity.mapView.level.getMapScale() +
                        " (" +
                        (int) (activity.mapView.getZoomScale() * 100f) +
                        "%)"
                ;
            default:
                return "";
        }
    }

    /**
     * Not saved by saveState, so every new controller starts in allOff until a mode is set.
     */
    public enum LocationMode {allOff, gps, gpsAndCompass, compassOnly, simulation}

    /**
     * Persisted by ordinal in preferences, so new constants belong at the end to keep saved
     * numbers meaning the same thing.
     */
    public enum StatusInfo {
        uninitialized,
        scale,
        speedAndDirection,
        track,
        centerPosCH1903,
        centerPosWGS84,
        targetCH1903,
        targetWGS84,
        sectionsAtCenterPos,
        sheetAtCenterPos,
        scaleInCm
    }
}
