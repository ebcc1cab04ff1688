package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileSharer
{
    public static void shareFile(Activity activity, File file, String subject)
    {
        // The file is shared as GPX
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("application/gpx+xml");
        if (subject != null)
        {
            // In case the user decides to use the mail program, fill in the subject.
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        // Create the content URI for the file
        Uri uri = FileProvider.getUriForFile(activity, "com.example.bwma.provider", file);
        // getUriForFile above throws IllegalArgumentException unless the authority matches a
        // FileProvider declared by the app and the file lies under a path it exposes.
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        // Without this flag the receiving app cannot open the content URI.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Create and show the chooser
        activity.startActivity(Intent.createChooser(sharingIntent, "Send mail..."));
    }
}
