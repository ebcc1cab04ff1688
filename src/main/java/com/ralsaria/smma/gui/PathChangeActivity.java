/*
 * Lets the user choose a new storage directory and move the existing app data there. The list
 * adapter draws a row with the candidate path, a move row, and one row per app-specific external
 * directory. Picking a row changes the `path` field, and the move row hands it to `startMove`.
 * `startMove` either stores it directly or runs `MoveDataTask`. That task copies the old tree to
 * the new one, records the new path, deletes the old tree and reports back through
 * `showResultDialog`. On success the dialog restarts the app.
 */
package com.ralsaria.smma.gui;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralsaria.smma.Main;
import com.ralsaria.smma.gui.elements.TextFieldActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.resources.AssetController;
import app.ui3.IconTextIconRow;
import app.ui3.TitleContentRow;
import app.util.AppUtil;
import app.util.FileUtils;

public class PathChangeActivity extends ListActivity {

	/**
	 * `path` is the candidate storage path shown in row 0. It is only written to `FileUtils` by
	 * `startMove` or `MoveDataTask`.
	 */
	public PathListAdapter adapter;
	public String path;
	/**
	 * These directories are offered as suggestions from row 4 on. The array is empty below KitKat,
	 * and single entries may be null, which `getLabel` and `onListItemClick` check for.
	 */
	private File [] externalDirs;

	/**
	 * Builds the outcome dialog for `startMove` and `MoveDataTask`. The success message is set
	 * first and is replaced when `success` is false.
	 */
	private void showResultDialog(boolean success){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(AssetController.initialize(this).getString("changePathSucceeded"));

		
		if (success == true){
			builder.setPositiveButton("Ok",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
					
		    			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		    			// Schedules `Main` one second ahead and then kills this process, so the
		    			// app comes back up and reads the new storage path.
		    			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(AppUtil.activity.getBaseContext(), 0, new Intent(AppUtil.activity, Main.class), PendingIntent.FLAG_IMMUTABLE));
		    			android.os.Process.killProcess(android.os.Process.myPid());
	                    }
		            });
		}
		else{
			builder.setPositiveButton("Ok",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	// After a refused or failed move the stored path is unchanged, so the
	                    	// edited candidate is dropped and row 0 shows the stored path again.
	                    	path = FileUtils.getStoragePath();
	                    	adapter.notifyDataSetChanged();
	                    }
		            });
			builder.setMessage(AssetController.getInstance().getString("changePathFailed"));
		}

		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	/**
	 * Runs when the move row is tapped. It applies the candidate `path`, either at once or through
	 * a background copy.
	 */
	private void startMove(){

		
		// in case no path is set, just set it
		if (FileUtils.getStoragePath() == null){
			FileUtils.setStoragePath(path);
			showResultDialog(true);
			return;
		}

		
		File oldDir = new File(FileUtils.getStoragePath());
		File newDir = new File(path);
		
		// check for valid target dir etc
		
		if (path.equals(FileUtils.getStoragePath()) || path.contains(FileUtils.getStoragePath()) || oldDir.equals(newDir)) 
		{
			showResultDialog(false);
			return;
		}

		
		// The old directory must come first: `doInBackground` reads `targets[0]` as the source and
		// `targets[1]` as the destination.
		MoveDataTask moveTask = new MoveDataTask(this);
		moveTask.execute(oldDir, newDir);
		
	}
	
	public String getPath(){
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// Result codes of 10 and above come from deeper screens and are passed on to the caller
		// unchanged.
		if(resultCode>=10){
			// call the parent activity
			setResult(resultCode,data);
			finish();
		}
		

		// Code 2 is the text field's reply. The identifier ties it to the path edit started from
		// row 0.
		if(resultCode==2){
			String identifier = data.getStringExtra("resultIdentifier");
			if(identifier==null){
				Log.v("bwma","ReportActivity: TextFieldActivity returned with no resultIdentifier set. Doing nothing!");
				return;
			}
		
			if(identifier.equals("com.ralsaria.smma.newpathidentifier")){
				path = data.getStringExtra("text");
				adapter.notifyDataSetChanged();
			}
		}
		

	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		


		setTitle(AssetController.getInstance().getString("changePath"));
			
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        // Passing null returns one app-specific files directory per external storage volume.
	        externalDirs = getExternalFilesDirs(null);
	    }
	    else{

	    	externalDirs = new File[0];
	    }

		adapter = new PathListAdapter(this);
		setListAdapter(adapter);

		path = FileUtils.getStoragePath();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Row 0 edits the path as text, and row 1 starts the move. Rows 2 and 3 have no action.
		// Row 4 and later map to `externalDirs[position-4]`.
		if (position == 0){
			Intent myIntent = new Intent(this, TextFieldActivity.class);
			myIntent.putExtra("resultIdentifier", "com.ralsaria.smma.newpathidentifier");
			myIntent.putExtra("text",getPath());
			myIntent.putExtra("title", AssetController.getInstance().getString("changePathTitle"));
			startActivityForResult(myIntent,1);
		}
		
		if (position == 1){
			startMove();
		}
		
		if (position > 3 && externalDirs[position-4] != null){
			path = externalDirs[position-4].getAbsolutePath();
		
			adapter.notifyDataSetChanged();
		}

	}

	class PathListAdapter extends BaseAdapter {

		private PathChangeActivity activity;
		private AssetController strings;
		
		/**
		 * These are keys, looked up through `AssetController`, for the fixed rows 0 to 3. Rows
		 * past them take their labels from `externalDirs`.
		 */
		private String [] labels = {"", "moveData", "", "suggestions"};
		
		public String getLabel(int index){

			if(index<labels.length)
				return strings.getString(labels[index]);
			else if(externalDirs[index-labels.length] != null)
			{
				String dirPath = externalDirs[index - labels.length].getAbsolutePath();
				
				// Shortens only the displayed text. A tap still stores the full absolute path.
				dirPath = dirPath.replace("Android/data/com.ralsaria.bwma/files", "...");
				return dirPath;
			}
			else
				return "";
		}
		
		public String getPathText(int index){
			
			if (index == 0)
				return activity.getPath();
			else
				return null;
			
		}
		
		public Bitmap getIconBitmap(int index){
			
			if (index == 1){
				return AssetController.getInstance().loadIcon("IconChangePath");
			}
			
			return null;

		}
		
		public Bitmap getArrowBitmap(int index){
		
			return strings.loadIcon("rightarrow");
		}
		

		public PathListAdapter(PathChangeActivity act) {
			activity = act;
			strings = AssetController.getInstance();
		}

		public int getCount() {
			// With no external dirs only row 0 and the move row are listed. Otherwise there are
			// four fixed rows plus one per dir, so two dirs give six rows.
			if (externalDirs.length == 0){

				return labels.length - 2;
			}
			else
				return labels.length + externalDirs.length;
		}

		public String getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		
		/**
		 * Each row index is its own view type, so a recycled view always comes from the same row.
		 * Its tag therefore holds the matching holder class.
		 */
		public int getViewTypeCount() {
			return labels.length + externalDirs.length;
		}

		public int getItemViewType(int i) {
			return i;
		}


		public View getView(final int index, View convertView, ViewGroup parent) {

			
			// Row 0 uses a title-and-content layout for the path. Every other row uses an
			// icon-and-text layout.
			if (index == 0){
				
				TrackDetailAdapter.TrackTextHolder holder;
				if (convertView == null) {
					TitleContentRow row = new TitleContentRow(activity);
					convertView = row;
					holder = new TrackDetailAdapter.TrackTextHolder();
					
					holder.title = row.getTitleText();
					holder.content = row.getContentText();
					holder.icon = row.getImageView();

					convertView.setTag(holder);
				} else {
					holder = (TrackDetailAdapter.TrackTextHolder) convertView.getTag();
				}

				holder.title.setText(getLabel(index));
				holder.content.setText(getPathText(index));
				holder.icon.setImageBitmap(getArrowBitmap(index));
				
				return convertView;
			}
			else if(index >= 1)
			{
				WaypointDetailAdapter.WaypointRowHolder holder;
				if(convertView == null){
					
					IconTextIconRow row = new IconTextIconRow(activity);
								
					convertView = row;
										
					holder = new WaypointDetailAdapter.WaypointRowHolder();
					holder.label = row.getTextView0();
					holder.icon = row.getImageView0();
					holder.arrow = row.getImageView1();
					
					convertView.setTag(holder);
				} else {
					holder = (WaypointDetailAdapter.WaypointRowHolder) convertView.getTag();
				}
				
				holder.label.setText(getLabel(index));

				holder.icon.setImageBitmap(getIconBitmap(index));
				// The arrow is hidden on all rows from 1 on, since they act directly on a tap.
				holder.arrow.setVisibility(View.INVISIBLE);
				
				return convertView;
			}
			else{
				return null;
			}
			
			
			
		}

		
	}
	
	/**
	 * Copies the old directory to the new one off the UI thread. A progress dialog shows how many
	 * entries have been handled so far.
	 */
	private class MoveDataTask extends AsyncTask<File, Long, Boolean>{

        private ProgressDialog progressDialog;
        private Context context;
        private Long progress;
        
        public MoveDataTask(Context context){
            this.context = context;
            progress = 0L;
        }
        
        /**
         * Walks the source depth first and mirrors directories and files into the target. Each
         * file or directory visited raises the progress count by one.
         */
        public void copyRecursive(File source, File target) throws IOException{
        	
        	progress++;
 
        	publishProgress(progress);

        	// An existing target directory that is not empty aborts the copy, so nothing at the
        	// new location is merged or overwritten.
        	if(source.isDirectory()){
        		if(!target.exists()){
        			if(target.mkdirs() == false)
        				throw new IOException("Cannot create dir "+target.getAbsolutePath());
        		}
        		else if(target.list().length > 0)
        			throw new IOException("Target dir is not empty: "+target.getAbsolutePath());

        		String files[] = source.list();

        		for(int i=0; i<files.length; i++)
        			copyRecursive(new File(source, files[i]), new File(target, files[i]));
        	}
        	else{
        		File parent = target.getParentFile();
        		// Creates missing parent directories for a file whose target folder does not exist
        		// yet.
        		if(parent!=null && parent.exists()==false){
        			if(parent.mkdirs() == false)
        				throw new IOException("Cannot create dir "+parent.getAbsolutePath());
        		}
        		
        		InputStream in = new FileInputStream(source);
        		OutputStream out = new FileOutputStream(target);
   		
        		// Copy the bits from instream to outstream
        		byte[] buf = new byte[1024];
        		int len;
        		// `read` returns -1 at the end of the stream, which ends the loop.
        		while ((len = in.read(buf)) > 0) {
        			out.write(buf, 0, len);
        		}
        		in.close();
        		out.close();
        	}
        }
        
        /**
         * Children are deleted before their directory, because `File.delete` only removes empty
         * directories.
         */
        public void deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }
		
		@Override
        protected Boolean doInBackground(File... targets){
			File source = targets[0];
			File destination = targets[1];

			try {
				// If the copy throws, the method returns false before the path is changed or
				// anything is deleted.
				copyRecursive(source, destination);
				
				// The new path is stored only once the whole copy has succeeded. The source is
				// deleted only after that.
				FileUtils.setStoragePath(path);
				// kept for the restart, where the storage path is read from the preferences
				getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit()
						.putString(getString(app.map.R.string.pref_storagePath), path).commit();
				
				deleteRecursive(source);
				
				return true;
			} catch (FileNotFoundException e) {
				Log.v("smma", "FileNotFoundException while copying files:" + e.getMessage());
				return false;
			} catch (IOException e) {
				Log.v("smma", "IOException while copying files:" + e.getMessage());
				return false;
			}
			
        }
		
       @Override
       protected void onProgressUpdate(Long... values ){
               // The message shows the running entry count, for example 37 after 37 files and
               // directories.
               progressDialog.setMessage(AssetController.initialize(PathChangeActivity.this).getString("moveData") + "..." + values[0]);
               
       }

       @Override
       protected void onPostExecute(Boolean result){
               progressDialog.dismiss();

               // `true` produces the restart dialog and `false` the failure dialog.
               showResultDialog(result == true);
       }

       @Override
       protected void onPreExecute() {
               // This indeterminate dialog is updated by `onProgressUpdate` and closed in
               // `onPostExecute`.
               progressDialog = ProgressDialog.show(context, "", AssetController.getInstance().getString("moveData"), true);
       }
	}

}
