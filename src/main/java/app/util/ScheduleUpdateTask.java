/*
 * Reinitializes the tile counter on a background thread while a non-cancelable spinner dialog
 * blocks the activity. The dialog shows the deleteAllMaps text. doInBackground returns false on
 * any exception and true otherwise, and onPostExecute dismisses the dialog whatever the result.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.map2.TileCounter;
import app.resources.AssetController;

public class ScheduleUpdateTask extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private ProgressDialog progressDialog;
	private Activity activity;
	
	public ScheduleUpdateTask(Activity a) {
		this.activity=a;
		this.context=a;
		// onPreExecute replaces this dialog before anything is shown.
		progressDialog=new ProgressDialog(this.context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
	try {		
		TileCounter.getInstance().reinitialize(activity);
		// A fixed two-second pause after reinitializing keeps the dialog on screen for at least
		// that long.
		Thread.sleep(2000);

		return true;
	} catch (Exception e) {
		Log.e("Schedule", "UpdateSchedule failed", e);
		return false;
		}
	}
	
	@Override
	protected void onPostExecute(final Boolean success) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
				
	}
	
	@Override
	protected void onPreExecute() {
		this.progressDialog=new ProgressDialog(this.context);
		
		this.progressDialog.setMessage(AssetController.getInstance().getString("deleteAllMaps"));
		this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.show();
	}
}
