/*
 * Shares a small GPX file from the app's files folder and checks the chooser that is started. The
 * chooser wraps a send intent typed as GPX, whose stream is a content URI from the app's file
 * provider with read permission granted. Reading that URI through the content resolver gives back
 * the file's text.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileSharerTest {
    @Test
    public void sharesGpxThroughTheFileProvider() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getFilesDir(), "track.gpx");
        try (FileWriter w = new FileWriter(file)) {
            w.write("<gpx/>");
        }
        FileSharer.shareFile(activity, file, "Track");

        // Robolectric records started activities instead of launching them, and the first one
        // recorded is the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.example.bwma.provider", uri.getAuthority());
        // Without this flag, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI resolves it back to the file through the provider.
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("<gpx/>", new String(in.readAllBytes()));
        }
    }
}
