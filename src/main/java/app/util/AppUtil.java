/*
 * Static helpers shared across the app process: a thread-safe wrapping id counter, timestamp
 * formatting, screen-based scaling, heap-size checks, package version lookup, state saving and
 * long toasts on the UI thread. scaleForDensity and scaleToPixels read the static screen fields,
 * which hold 1.0 until updateDisplayMetrics copies the real metrics from an activity, so that call
 * must come first for device-dependent results. showToast needs the static activity field to have
 * been set beforehand.
 */
package app.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import app.map2.TileCounter;
import app.map3d.MapController;
import app.resources.AssetController;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUtil {
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    public static float displayScale = 1.0f;
    public static float screenHeight = 1.0f;
    public static float screenWidth = 1.0f;

    public static Activity activity;
    public static String packageName = "com.example.bwma";

    public static int nextId()
    {
        // Generates an id that is unique within the application process. Ids are kept in 24 bits and
        // wrap around to 1.
        int newId;
        while (true)
        {
            newId = idCounter.get();
            int optimisticId = newId + 1;
            // Past 0xFFFFFF the stored value restarts at 1, so ids stay positive and fit in 24
            // bits; since the counter starts at 1, 0 is never returned.
            if (optimisticId > 0xFFFFFF) {
                optimisticId = 1;
            }
            // compareAndSet stores only if no other thread changed the counter since the get;
            // otherwise the loop rereads and retries, so concurrent callers never receive the same
            // id within one cycle.
            if (idCounter.compareAndSet(newId, optimisticId)) {
                break;
            }
        }
        // The value read before advancing is returned: the first call yields 1 and leaves 2
        // stored.
        return newId;
    }

    public static String formatTimestamp(Date timestamp)
    {
        // A null timestamp formats the current time.
        if(timestamp == null) {
            timestamp = new Date();
        }

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(timestamp);

        // Calendar months count from 0, hence the +1; fields are read in the default time zone,
        // and all but the year are padded, giving YYYY-MM-DD hh:mm:ss on a 24-hour clock.
        return calendar.get(Calendar.YEAR) + "-"
                + padTwoDigits(calendar.get(Calendar.MONTH)+1) + "-"
                + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " "
                + padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                + padTwoDigits(calendar.get(Calendar.MINUTE)) + ":"
                + padTwoDigits(calendar.get(Calendar.SECOND));         
    }

    /**
     * Adds 3 to the value on screens higher or wider than 1000 pixels.
     */
    public static float scaleForDensity(float currentValue)
    {
        float ret = currentValue;
        // Either dimension counts: a 1080 x 1920 screen turns 12 into 15, while before
        // updateDisplayMetrics runs both fields are 1.0 and the value is returned unchanged.
        if (screenHeight > 1000 || screenWidth > 1000) {
            ret += 3;
        }
        return ret;
    }

    public static int scaleToPixels(double unscaledValue)
    {
        // Multiplies by the scaled density and rounds half up; with displayScale 2.0, 7.3 gives
        // 14.6 and returns 15.
        return (int)Math.round(displayScale * unscaledValue);
    }

    public static long getMaxMemoryMb()
    {
        // Integer division truncates, so a limit of 100.5 MiB reports 100.
        return Runtime.getRuntime().maxMemory() / 1024 / 1024;
    }
    
    public static String getMemoryWarning()
    {
        // Every "%d" in the localized asset string is replaced by the heap limit in megabytes.
        return AssetController.getInstance().getString("memoryWarning").replace("%d", "" + getMaxMemoryMb());
    }

    /**
     * Returns the PackageInfo of the app package, including its meta data.
     */
    public static PackageInfo getPackageInfo(Activity ctx) throws PackageManager.NameNotFoundException
    {
        return ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
    }

    public static int getVersionCode(Activity ctx)
    {
        // Stays -1 when the package named by packageName is not installed.
        int versionCode = -1;
        try
        {
            PackageInfo pi = getPackageInfo(ctx);
            versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return versionCode;
    }

    public static String getVersionName(Activity ctx)
    {
        // A fixed string; the activity argument is not read.
        return "4.0.3";
    }

    public static String padTwoDigits(int iNumber)
    {
        String sRet = Integer.toString(iNumber);
        // Only one-character results are padded, so 7 becomes "07", while -5 and 123 stay as they
        // are.
        if (sRet.length() == 1)
            sRet = "0" + sRet;
        return sRet;
    }

    /**
     * True if the maximum heap size is 47 MB or less.
     */
    public static boolean isLowMemory() {
        boolean isLowMem = false;
        long availMem = getMaxMemoryMb();
        if(availMem <= 47) {
            isLowMem = true;
        }
        return isLowMem;
    }

    /**
     * Saves the tile counter, the purchases and the map state, then clears the cache.
     */
    public static void saveState(Activity activity, MapController mapController) {
        // A failure here propagates and skips the remaining steps. A failing purchase save is only
        // logged, so the map state save and cache clearing still run after it.
        TileCounter.getInstance().saveTileCounter(activity);
        try {
            PurchaseController.getInstance().saveLocalPurchases(activity);
        }
        catch (Exception e) {
            Log.v("smma", "ApplicationController saveState exception:"+e.getMessage());
            e.printStackTrace();
        }

        // Without a map controller, only the map save is skipped.
        if (mapController != null)
        {
            mapController.saveState();
        }
        FileUtils.clearCache();
    }

    public static void updateDisplayMetrics(Activity activity) {
        // scaledDensity includes the user's font-size setting, so scaleToPixels follows text
        // scaling as well.
        displayScale = activity.getResources().getDisplayMetrics().scaledDensity;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    static private String toastMessage = "";

    static public void showToast(final String msg)
    {
        toastMessage = msg;
        // The runnable shows the text given to this call, even when another call comes before it
        // runs on the UI thread. The static field is cleared after showing.
        AppUtil.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(AppUtil.activity, msg, Toast.LENGTH_LONG).show();
                toastMessage = "";
            }
        });
    }
}
