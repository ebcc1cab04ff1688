package com.ralsaria.smma;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.ralsaria.mapslibrary.LocationUpdatesService;
import com.ralsaria.smma.gui.Map3DActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the legacy program from Main's launcher intent and follows Main into the map. */
public final class LegacyApp {

    public static Main main;

    private LegacyApp() {}

    public static Map3DActivity start() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // storage is mounted, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the location service binds as on a device
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(new Intent()));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        Intent toMap = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Map3DActivity.class, toMap).setup().get();
    }
}
