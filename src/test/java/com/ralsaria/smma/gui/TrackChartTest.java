package com.ralsaria.smma.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.ViewGroup;

import com.ralsaria.mapslibrary.MapView;
import com.ralsaria.smma.gui.plot.ChartActivity;

import java.util.Arrays;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.Singletons;
import app.chart.math.AxisTicks;
import app.db.Track;
import app.db.TrackDatabase;
import app.map.StorageHelper;
import app.map3d.MapController;
import app.resources.AssetController;
import app.util.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class TrackChartTest {

    /** Taps a list screen's row and returns the screen it starts. */
    static Intent tap(ListActivity screen, int row) {
        screen.getListView().performItemClick(null, row, row);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** An app with the storage, texts and track database the legacy screens use. */
    public static Activity legacyApp() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.activity = app;
        StorageHelper.setStoragePath(null);
        StorageHelper.getStoragePath(app);
        AssetController.initialize(app);
        TrackDatabase.database = null;
        TrackDatabase.instance.init(app);
        return app;
    }

    /** The legacy map screen as far as the other screens use it: its controller and map view. */
    public static MapController legacyMap(Activity app) throws Exception {
        Map3DActivity map = Robolectric.buildActivity(Map3DActivity.class).get();
        map.mapView = new MapView(app);
        Singletons.restart(MapController.class);
        java.lang.reflect.Field f = Map3DActivity.class.getDeclaredField("controller");
        f.setAccessible(true);
        f.set(null, MapController.getInstance(map));
        return Map3DActivity.getController();
    }

    /** Opens the track screen's altitude row, then the chooser's given row, and returns its chart. */
    static GraphicalView chartFromTrackScreen(Activity app, Track track, int row) {
        TrackActivity trackScreen = Robolectric.buildActivity(TrackActivity.class,
                new Intent(app, TrackActivity.class).putExtra("_id", track.getId())).setup().get();
        Intent chooser = tap(trackScreen, 4);
        assertEquals(TrackChartChooserActivity.class.getName(), chooser.getComponent().getClassName());
        Intent chart = tap(Robolectric.buildActivity(TrackChartChooserActivity.class, chooser).setup().get(), row);
        assertEquals(row, chart.getIntExtra("chartType", -1));

        ChartActivity chartScreen = Robolectric.buildActivity(ChartActivity.class, chart).setup().get();
        return (GraphicalView) ((ViewGroup) chartScreen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theTrackScreensAltitudeRowChartsTheTracksElevationsAndSpeedsOverItsDistance() throws Exception {
        Activity app = legacyApp();
        legacyMap(app);
        Track track = new Track();
        track.setName("Albtrauf");
        // about 1.11 km apart from one point to the next, going north
        track.addPoint(new PointF(9f, 48f), 300f, false, 0L);
        track.addPoint(new PointF(9f, 48.01f), 350f, false, 60000L);
        // no time since the point before, as in an imported track without times
        track.addPoint(new PointF(9f, 48.02f), 320f, false, 60000L);
        TrackDatabase.instance.insertTrack(track);

        GraphicalView view = chartFromTrackScreen(app, track, 0);
        track.model.Track series = view.getDataset().getTrack(0);
        assertEquals("Albtrauf", series.getName());
        double[] km = new double[3], metres = new double[3];
        for (int i = 0; i < 3; i++) {
            km[i] = series.getX(i);
            metres[i] = series.getY(i);
        }
        assertArrayEquals(new double[] {300, 350, 320}, metres, 0);
        assertArrayEquals(new double[] {0, 1.11, 2.22}, km, 0.02);
        // y runs from the lowest elevation up to it plus a 30th of the distance in metres (300 + 74)
        assertEquals(300, view.getRenderer().yAxisMin, 0);
        assertEquals(374, view.getRenderer().yAxisMax, 1);
        assertEquals(Color.GREEN, view.getRenderer().getSeriesRendererAt(0).fillBelowLineColor);

        // the speed chart: 1.11 km in one minute is 66.7 km/h; the first point and one without time show 0
        view = chartFromTrackScreen(app, track, 1);
        series = view.getDataset().getTrack(0);
        assertArrayEquals(new double[] {0, 66.7, 0}, new double[] {series.getY(0), series.getY(1), series.getY(2)}, 0.5);
        // its y axis, where set, covers them (the elevations' range would start at 300)
        assertFalse(view.getRenderer().yAxisMin > 0);
        assertFalse(view.getRenderer().yAxisMax < 66.7);

        // a track without points yet charts nothing; before the track database is open the screen closes
        Track empty = new Track();
        empty.setName("Neu");
        TrackDatabase.instance.insertTrack(empty);
        Intent chart = new Intent(app, ChartActivity.class).putExtra("chartType", 0);
        ChartActivity chartScreen = Robolectric.buildActivity(ChartActivity.class, new Intent(chart).putExtra("track_id", empty.getId())).setup().get();
        view = (GraphicalView) ((ViewGroup) chartScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, view.getDataset().getTrack(0).pointCount());
        TrackDatabase.database = null;
        assertTrue(Robolectric.buildActivity(ChartActivity.class, chart).setup().get().isFinishing());
    }

    @Test
    public void theChartsAxisTicksRunFromTheFirstToTheLastMultipleOfTheStep() {
        // steps of 0.2 and 0.02, whose divisions come out just below whole numbers
        assertEquals(Arrays.asList(0.6, 0.8, 1.0, 1.2), AxisTicks.generateTicks(0.6, 1.2, 3));
        assertEquals(Arrays.asList(0.02, 0.04, 0.06, 0.08, 0.1, 0.12), AxisTicks.generateTicks(0.02, 0.12, 5));
    }
}
