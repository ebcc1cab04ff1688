package com.ralsaria.smma.core.services.importExport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import app.importer.ImportController;
import app.util.FileUtils;

public class FileImportActivity extends Activity
{
	// private ====================================
	 
	/**
	 * Imports the file referenced by the activity triggering intent.
	 * Supported are gpx and xol files.
	 */
	private void importFile(String path)
	{
		File origFile = new File(path);
		String name = origFile.getName();
		String ext = name.substring(name.lastIndexOf(".") + 1);
		if (ext.equalsIgnoreCase("gpx") || ext.equalsIgnoreCase("xol"))
		{
			// Copy the file to the import folder, then start the import
			File newFile = new File(FileUtils.getImportDir()+"/"+name);
			FileUtils.copyFile(origFile, newFile);
			ImportController.getInstance(this).startImport();
		}
		else
		{
			Log.v("smma", "Main received data intent, but file type is not supported:"+path);
		}
	}
	
	
	// public =====================================
	
	/**
	 * Imports the file the activity was started with.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			importFile(getIntent().getData().getPath());
		}
		catch (Exception e)
		{
			// No filePath
			Log.v("smma", "Main intent but no filePath");
		}

		super.onCreate(savedInstanceState);
	}
	

	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			importFile(intent.getData().getPath());
		}
		catch (Exception e)
		{
			// No filePath
			Log.v("smma", "Main intent but no filePath");
		}
		super.onNewIntent(intent);	
	}

	
}
