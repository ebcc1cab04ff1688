/*
 * Runs the legacy app under Robolectric with native graphics and dumps what it shows. A local file
 * server is started on a temporary directory, and `LegacyApp.start` opens the map on it. The test
 * waits for the centre tile file and lets the main looper settle. It then renders the window into
 * a PNG and prints the labels and clickable views of the window and of every showing dialog.
 */
package com.ralsaria.smma;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralsaria.smma.gui.Map3DActivity;

import app.map.MapTestSupport;
import app.stubs.FileServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the legacy program as the launcher does, follows Main into the map, writes
 * target/legacy.png and prints the texts and buttons shown. Asserts nothing; runs only when named:
 * mvn -B -ntp -o test -Dtest=LegacyStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyStart {

    @Test
    public void start() throws Exception {
        // the download servers' stand-in serves tiles around the centre
        java.io.File root = java.nio.file.Files.createTempDirectory("legacy-www").toFile();
        FileServer server = MapTestSupport.INSTANCE.startServer(root);
        Map3DActivity map = LegacyApp.start(root);
        // The map writes its tiles to disk after it starts, so the test blocks until the centre
        // tile exists before it idles or draws anything.
        MapTestSupport.INSTANCE.waitFor("the centre tile", () -> LegacyApp.centreTile(map.mapView).isFile());
        // There are 40 rounds of idling the main looper with a 50 ms pause each, about 2 seconds
        // in all. This gives background work time to post results and the main thread time to
        // apply them before the screenshot.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View window = map.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and `draw` renders the whole hierarchy
        // into it. `ARGB_8888` keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/legacy.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect. The relative path
            // resolves against the working directory, so `target` must already exist there.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(window);
        // the dialogs shown over the map
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing())
                print(d.getWindow().getDecorView());
        System.out.println("wrote target/legacy.png");
        server.stop();
    }

    /**
     * Walks the tree depth first and prints one line per labelled or clickable view, visiting
     * children in index order. An invisible view is skipped together with its whole subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Only a `TextView` with non-empty text prints its text, tagged button or text by whether
        // it is a `Button`. A clickable `TextView` with empty text falls through and prints as a
        // button by class name.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println((v instanceof Button ? "button: " : "text: ") + ((TextView) v).getText());
        else if (v.isClickable())
            System.out.println("button: " + v.getClass().getSimpleName());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
