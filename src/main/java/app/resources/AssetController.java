package app.resources;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.map.R;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Process-wide singleton. initialize must run once with a Context before getInstance returns
 * anything but null.
 */
public class AssetController {
	// singleton
	private static AssetController instance;

	// internal
	private Context context;
	private AssetManager assets;
	private BitmapFactory.Options decodeOptions;
	private String language = null;

	/**
	 * private constructor to enforce the singleton behavior
	 * @param context android.content.Context
	 */
	private AssetController(Context context) {
		this.context = context;
		assets = context.getAssets();
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		language = context.getString(R.string.language);
	}

	public static AssetController getInstance() {
		// Before initialize this only logs and still returns null.
		if (instance == null) {
			Log.v("smma", "AssetController.sharedInstance(): has to be initialized with a context reference before accessing it this way! trying emergency bootup...");
		}
		return instance;
	}

	/** initialize the singleton. if already initialized return the instance */
	public static AssetController initialize(Context context) {
		// Later calls return the first instance and ignore their context.
		if (instance == null) {
			instance = new AssetController(context);
		}
		return instance;
	}

	/**
	 * <pre>
	 * open a file-descriptor to an m4a-file in assets/audio/(language)/
	 * @param tag - the tag of the audio-file without extension or path, for example:
	 *              the tag for main_de.m4a is simply  main
	 * e.g. openAudioFd("main")
	 * e.g. entryAFD.setDataSource(entryAFD.getFileDescriptor(), entryAFD.getStartOffset(), entryAFD.getLength());
	 *   </pre>
	 * @return the File-descriptor or null
	 */
	public AssetFileDescriptor openAudioFd(String tag) {
		// With tag "main" and language "de" this is "audio/de/main_de.m4a".
		String filePath = "audio/" + language + "/" + tag + "_" + language + ".m4a";
		AssetFileDescriptor adf = null;
		try {
			// openFd also throws IOException for an asset stored compressed in the package, which
			// likewise ends in null.
			adf = assets.openFd(filePath);
		} catch (IOException e) {
			Log.v("smma", "AssetController could get adf for:" + filePath);
		}
		return adf;
	}

	/**
	 * <pre>
	 * open an input stream to the given path inside the assets folder
	 * e.g. openAsset("db/swiss_web.db")
	 *  </pre>
	 * @param assetExternalPath - Full path starting after the assets/ prefix
	 * @return the InputStream or null
	 */
	public InputStream openAsset(String assetExternalPath) {
		InputStream assetInputStream = null;
		try {
			assetInputStream = assets.open(assetExternalPath);
		} catch (IOException e) {
			Log.v("smma", "AssetController: Problem with getAssetFile:" + assetExternalPath + " Error:" + e.getMessage());
		}
		return assetInputStream;
	}

	/**
	 * your responsibility to recycle the bitmap if desired
	 * @param assetExternalPath     String
	 * @param decodeOptions android.graphics.BitmapFactory.Options
	 * @return android.graphics.Bitmap
	 */
	public Bitmap decodeBitmap(String assetExternalPath, BitmapFactory.Options decodeOptions) {
		Bitmap bitmap = null;
		try {
			InputStream assetExternalPathInputStream = assets.open(assetExternalPath);
			// Null options decode with BitmapFactory defaults. A stream that cannot be decoded
			// gives null rather than an exception.
			bitmap = BitmapFactory.decodeStream(assetExternalPathInputStream, null, decodeOptions);
			assetExternalPathInputStream.close();
		} catch (IOException io) {
		}
		return bitmap;
	}

	/**
	 * Protection against cloning
	 * @return java.lang.Object
	 * @throws java.lang.CloneNotSupportedException CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Always throws, so clone cannot make a second instance.
		throw new CloneNotSupportedException();
	}

	/**
	 * load an icon from assets/icons/[id]@2x.png icons/[id].png icons/swisstopo/[id].png icons/LGLIcons/[id].png
	 * or icons/geology/[id].png, .jpg, .JPG
	 * pngs can have transparency
	 * @param id String
	 * @return android.graphics.Bitmap
	 */
	public Bitmap loadIcon(String id) {
		Bitmap markerIcon;
		int testHeight = context.getResources().getDisplayMetrics().heightPixels;
		int testWidth = context.getResources().getDisplayMetrics().widthPixels;

		// Paths are tried in this order and the first that decodes wins, so a "@2x" file shadows a
		// plain one with the same id. If none decodes, the result is null.
		markerIcon = this.decodeBitmap("icons/" + id + "@2x.png" , null);
		if (markerIcon == null) {
			markerIcon = this.decodeBitmap("icons/" + id + ".png" , null);
		}
		if (markerIcon == null) {
			markerIcon = this.decodeBitmap("icons/swisstopo/" + id + ".png" , null);
		}
		if (markerIcon == null) {
			markerIcon = this.decodeBitmap("icons/LGLIcons/" + id + ".png" , null);
		}
		if (markerIcon == null) {
			markerIcon = this.decodeBitmap("icons/geology/" + id + ".png" , null);
		}
		if (markerIcon == null) {
			markerIcon = this.decodeBitmap("icons/geology/" + id + ".jpg" , null);
		}
		if (markerIcon == null) {
			markerIcon = this.decodeBitmap("icons/geology/" + id + ".JPG" , null);
		}
		return markerIcon;
	}

	/**
	 * load a string from values/strings.xml
	 * @param resourceKey String
	 * @return String
	 */
	public String getString(String resourceKey) {
		String found;
		try {
			// being very proper and using Context.getResources().getIdentifier
			int id = context.getResources().getIdentifier(resourceKey, "string", "com.example.mapapp");
			found =  context.getString(id);
		} catch (Exception ex) {
			Log.v("smma", "AssetController.getString: Resource not found! key:"+resourceKey+"  message:" + ex.getMessage());
			found = null;
		}

		if (found != null) {
			return found;
		}
		// A missing string falls back to the key itself, so callers never get null here.
		return resourceKey;
	}

	/**
	 * load a formatted string from values/strings.xml<br>
	 * use like this: getFormattedString("myString" , 12, 3) <br>
	 * assuming the String entry in the xml file is like this: <br>
	 *     &lt;string name=&quot;myString&quot;&gt;I prefer %1$d of 1%, when not asked %2$d to do otherwise.&lt;/string&gt;
	 * @param resourceKey String
	 * @param objects type-specific parameters to fill in the formatted-string
	 * @return String
	 */
	public String getFormattedString(String resourceKey, Object... objects) {
		String found;
		try {
			// being very proper and using Context.getResources().getIdentifier
			int id = context.getResources().getIdentifier(resourceKey, "string", "com.example.mapapp");
			// A format error from mismatched arguments is caught as well, and the unformatted key
			// is returned.
			found =  context.getString(id, objects);
		} catch (Exception ex) {
			Log.v("smma", "AssetController.getString: Resource not found! key:"+resourceKey+"  message:" + ex.getMessage());
			found = null;
		}

		if (found != null) {
			return found;
		}
		return resourceKey;
	}

	/**
	 * your responsibility to recycle the bitmap if needed.
	 * @param id String
	 * @return android.graphics.Bitmap
	 */
	public Bitmap loadSwisstopoIcon(String id) {
		return this.decodeBitmap("icons/swisstopo/" + id + ".png" , null);
	}

	/**
	 * lists files or folder in a folder.<br>
	 * e.g. listFolder("geo_obj_img") , or listFolder("db")
	 * @param assetExternalPath for example "geo_obj_img"
	 * @return list of file or folder-names
	 */
	public String[] listFolder(String assetExternalPath) {
		try {
			return assets.list(assetExternalPath);
		} catch (IOException io) {
			Log.v("smma", "AssetController.listFolder(" + assetExternalPath + ") IOException: " + io.getMessage());
		}
		// Null only when listing threw.
		return null;
	}

	/**
	 * try to save an asset from assets/db/ to a path.<br>
	 * <pre>
	 * e.g. saveDbToPath("swiss_web.db", databaseFilePath);
	 * </pre>
	 * @param dbName              String
	 * @param destFilePath String
	 */
	public void saveDbToPath(String dbName, String destFilePath) {
		saveAssetToPath("db/" + dbName, destFilePath);
	}

	/**
	 * Overwrites any existing file at the destination. Any failure is only logged, and bytes
	 * written before it stay in the file.
	 */
	public void saveAssetToPath(String relativeAssetPath, String absoluteLocalPath) {
		try (InputStream myInput = assets.open(relativeAssetPath)) {

			// Path of the destination file
			String outFileName = absoluteLocalPath;

			//Open the destination file as the output stream
			FileOutputStream fos = new FileOutputStream(outFileName);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			//transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = myInput.read(buffer)) > 0) {
				bos.write(buffer, 0, length);
			}

			//Close the output stream
			bos.flush();
			bos.close();
		} catch (Exception ex) {
			Log.v("smma", "\n\nProblem with saveAssetResourceToLocalPath relativeAssetPath:" + relativeAssetPath + " absoluteLocalPath:" + absoluteLocalPath + " error:" + ex.getMessage() + "\n\n");
		}
	}
}
