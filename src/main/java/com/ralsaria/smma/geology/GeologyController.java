/*
 * Manages a downloadable geology point-of-interest database and the user's geology display
 * settings, shared through one lazily created instance. The settings are a map overlay flag, a
 * glacier alpha and a bitmask of enabled layers; they are read from the default shared preferences
 * on construction, and most changes are written back at once. openPoiDatabase must succeed before
 * queryPoiCursor, lookupCode or loadPoi can return data. If the file is missing, a one-time dialog
 * offers a download; a failing query deletes the file and downloads it again, up to three times.
 * loadPoi builds a PoiDetails tree of groups, parts and references from several queries, turning
 * numeric codes into localized text through a cached code table.
 */
package com.ralsaria.smma.geology;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import app.importer.ImportController;
import app.map3d.OverlayController;
import app.resources.AssetController;
import app.util.AppUtil;
import app.util.DatabaseHelper;
import app.util.MapRecordListener;
import app.util.FileUtils;
import com.ralsaria.smma.core.services.DownloadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the receiver of database downloads, so a finished database file leads to an
 * overlay re-render in onDownloadSaved.
 */
public class GeologyController implements MapRecordListener {

	/**
	 * Initialized with the field, before the constructor body runs, so AppUtil.activity must
	 * already be set when getInstance is first called.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity);
	private float glacierAlpha;
	/**
	 * Bitmask of enabled geology layers: hasGeologyBit tests it, toggleGeologyBits flips and
	 * persists bits, and addGeologyBits sets bits without persisting them.
	 */
	private int geologyBits;
	private File attributesFile=null;
	/**
	 * Created on the first successful lookup; each key packs attribute and code into one long, as
	 * built in lookupCode.
	 */
	private HashMap<Long,String> codeCache;
	private Boolean attributesDownloading;
	/**
	 * Guards downloadTrack so that only one track download runs at a time; TrackDownloadHandler
	 * clears it on success and on failure.
	 */
	private Boolean poiTrackDownloading = false;
	
	private Boolean mapOverlayEnabled;
	/**
	 * -1 means no POI is loaded; loadPoi returns early when asked again for the id stored here.
	 */
	private int loadedPoiId;
	public PoiDetails poiDetails;
	public ObjectPart selectedPart;
	
	/**
	 * Only incremented, in redownloadDatabase, which starts a new download only while this is
	 * below 3.
	 */
	private int downloadAttempts;
	private OverlayController overlayController;
	
	/**
	 * Starts true and is cleared before the first prompt, so the missing-database dialog is shown
	 * at most once per instance.
	 */
	private boolean downloadPromptPending;
	/**
	 * Null until openPoiDatabase obtains a handle; redownloadDatabase sets it back to null so the
	 * next open reads the new file.
	 */
	private DatabaseHelper poiDatabase;
		
	private static GeologyController instance;

    /**
     * Private so that getInstance is the only way to create the instance; the persisted settings
     * default to off, 0 and no bits.
     */
    private GeologyController(){
    	
    	this.downloadPromptPending = true;
    	
    	this.overlayController = null;
    	
    	this.downloadAttempts=0;
    	new AttributesDownloadHandler();
    	// The handler must exist before downloadTrack runs, because downloadTrack passes it to
    	// DownloadTask as the receiver.
    	trackDownloadHandler = new TrackDownloadHandler();

    	this.poiDatabase=null;

    	this.selectedPart=null;
    	this.poiDetails=null;
    	this.loadedPoiId = -1;
    	
    	this.prefs.getBoolean("com.ralsaria.bwma.doGeology", false);
    	
    	this.mapOverlayEnabled = prefs.getBoolean("com.ralsaria.bwma.doGeologyMap", false);
    	this.glacierAlpha = prefs.getFloat("com.ralsaria.bwma.glacierAlpha", 0f);
    	this.geologyBits  = prefs.getInt("com.ralsaria.bwma.geologyBits", 0x00);
    }
    
    /**
     * Drops the handle and deletes the file before downloading again, so a broken file is not
     * reopened. The receiver is the singleton, so its onDownloadSaved or onDownloadFailed handles
     * the result. Example: on the fourth call, downloadAttempts is already 3, so the file is
     * deleted and no download starts.
     */
    private void redownloadDatabase(){
    	poiDatabase=null;
    	databaseFile().delete();
    	if(downloadAttempts < 3){
    		downloadAttempts++;
    		new DownloadTask("http://downloads.example/iPhone/2012/geology/"+GeologyController.databaseFileName(),
    				GeologyController.databaseFile().getAbsolutePath(),   // saveTo  
    				DownloadTask.ResourceType.db,
    				false,
    				false,
    				false,
    				GeologyController.getInstance()).start();	//receiver
    	}
    }
    
	/**
	 * Joins the storage path and the file name with no separator, so the path from
	 * FileUtils.getStoragePath must already end in one for the file to land inside that directory.
	 */
	public static File databaseFile(){
		return new File(FileUtils.getStoragePath() + "" + GeologyController.databaseFileName());
	}

	public static String databaseFileName(){
		return "geology2.db";
	}

	/**
	 * Maps a numeric POI type to the base name that loadPoi turns into icons/geology/<name>.png.
	 * Types 2000 and 2001 share one name. Any other unlisted type gives a marker string; for
	 * example, 5308 gives "noSuchPoiType:5308".
	 */
	public static String poiTypeName(int poiType) {
	 	switch(poiType) {
	 		case 2000:return "2-GeologischeWanderwege-POI";
	    	case 2001:return "2-GeologischeWanderwege-POI";
	    	case 3002:return "3-2-Geotope-POI";
	    	case 3003:return "3-3-ErlebnisGeologie-POI";
	    	case 4001:return "4-1-Sakralbau-POI";
	    	case 4002:return "4-2-Profanbau-POI";
	    	case 4003:return "4-3-Verkehrsweg-POI";
	    	case 4004:return "4-4-BrunnenWasserleitungKanal-POI";
	    	case 4005:return "4-5-Markstein-POI";
	    	case 4006:return "4-6-Gartenanlage-POI";
	    	case 4007:return "4-7-Befestigungsanlage-POI";
	    	case 4008:return "4-8-ArchaeologischesObjekt-POI";
	    	case 4009:return "4-9-SteinanwendungenAllg-POI";
			case 4010:return "4-10-MuseumSammlung-POI";
	    	case 5101:return "5-1-1-Sandsteine-POI";
	    	case 5102:return "5-1-2-Konglomerate-POI";
	    	case 5103:return "5-1-3-Dachschiefer-POI";
	    	case 5104:return "5-1-4-Kalksteine-POI";
	    	case 5105:return "5-1-5-KalksteineMergel-POI"; 
	    	case 5106:return "5-1-6-Mergel-POI";
	    	case 5107:return "5-1-7-Gips-POI";
	    	case 5108:return "5-1-8-Granite-POI";
	    	case 5109:return "5-1-9-Gneise-POI";
	    	case 5110:return "5-1-10-Serpentine-POI";
	    	case 5201:return "5-2-1-GroessereKiesgruben-50000-100000-POI";
	    	case 5202:return "5-2-2-GroessereKiesgruben-100000-POI";
	    	case 5301:return "5-3-1-EisenMangan-POI";
	    	case 5302:return "5-3-2-BleiZink-POI";
	    	case 5303:return "5-3-3-Kupfer-POI";
	    	case 5304:return "5-3-4-NickelChrom-POI";
	    	case 5305:return "5-3-5-Antimon-POI";
	    	case 5306:return "5-3-6-WolframMolybdaen-POI";
	    	case 5307:return "5-3-7-Berggold-POI"; 
	    	case 5309:return "5-3-9-Uran-POI";
	    	case 5311:return "5-3-11-Waschgold-POI";
	    	case 5312:return "5-3-12-Braunkohle-POI"; 
	    	case 5313:return "5-3-13-Schieferkohle-POI";
	    	case 5314:return "5-3-14-SteinkohleAnthrazit-POI";
			case 5315:return "5-3-15-AsphaltgesteinBitumen-POI";
	    	case 5401:return "5-4-1-Bindemittelindustrie-POI";
	    	case 5402:return "5-4-2-GipsProduktionsanlagen-POI";
	    	case 5403:return "5-4-3-Ziegeleien-POI";
	    	case 7000:return "7-Panorama-POI";
	    	case 9991:return "0-Cluster";
	    	case 9992:return "0-Cluster3";
	    	case 9993:return "0-Cluster4";
	    	case 9994:return "0-ClusterPlus";
	    	default:  return "noSuchPoiType:"+String.valueOf(poiType);
	 	}
	}
	  
    /**
     * Creates the instance on the first call, which runs the constructor and reads the persisted
     * settings; later calls return the same object.
     */
    public static GeologyController getInstance()
	{
		if (instance == null)
		{
			instance = new GeologyController();
		}
		
		return instance;
	}
    
    /**
     * Builds and shows the dialog inside runOnUiThread, since Android dialogs must be shown from
     * the UI thread. The dialog cannot be cancelled, so the user has to pick a button. "Download
     * now" starts the same download as redownloadDatabase, but it does not count toward
     * downloadAttempts.
     */
    private void showDownloadPrompt() {
    	
    	AppUtil.activity.runOnUiThread(
        	new Runnable() {
          		public void run() {

          			// Android fails when a dialog is attached to a finishing activity, so in that
          			// case only a stack trace is printed.
          			if(!AppUtil.activity.isFinishing()) {

	              		AlertDialog.Builder builder = new AlertDialog.Builder(AppUtil.activity);
	              		builder.setTitle(
	              				AssetController.getInstance().getString("warning")
	              		);          			

	              		builder.setMessage(
	              				AssetController.getInstance().getString("downloadgeopois")
	              		);
	              		builder.setCancelable(false);
	              		builder.setPositiveButton(
	              				AssetController.getInstance().getString("downloadnow"), 
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {
									new DownloadTask(
											"http://downloads.example/iPhone/2012/geology/"+GeologyController.databaseFileName(),
											GeologyController.databaseFile().getAbsolutePath(),   // saveTo  
											DownloadTask.ResourceType.db,
											false,
											false,
											false,
											GeologyController.getInstance()   //recipient
									).start();
								}
							}
	        	       	);
	              		builder.setNegativeButton(
	              				AssetController.getInstance().getString("downloadlater"), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
	              		);
	              		
	              		AlertDialog downloadDialog = builder.create();
	              		downloadDialog.show();
          			} else {
          				
          				new Exception("Wanted to show AlertDialog but activity isFinishing").printStackTrace();
          				
          			}
              	}
             }
        );             	
    }
    
	/**
	 * Goes through setMapOverlayEnabled, so the new state is persisted and, when switched off, the
	 * overlay is hidden.
	 */
	public void toggleMapOverlay(){
		setMapOverlayEnabled(!mapOverlayEnabled);
	}
	
	/**
	 * XOR flips only the given bits; for example, 0x05 toggled with 0x04 gives 0x01. commit writes
	 * the preference synchronously before returning.
	 */
	public void toggleGeologyBits(int bitToToggle){
		geologyBits ^= bitToToggle;
		prefs.edit().putInt("com.ralsaria.bwma.geologyBits", geologyBits).commit();
	}
	
	@Override
	public void onDownloadReceived(String url, String saveTo, double currentByte,
			boolean isFinished, boolean isCancelled,
			byte[] receivedData, int unzippedSize, int zippedSize) {
		
	}

	/**
	 * Deletes the partial file at saveTo so that a half-written database is not opened later; no
	 * retry is started here.
	 */
	@Override
	public void onDownloadFailed(String url, String saveTo, double currentByte,
			String error) {
		Log.v("smma", "GeologyController: downloadFinishedWithError: url: "+url+"  saveTo: "+saveTo +"  error:"+error);
		new File(saveTo).delete();
	}

	private TrackDownloadHandler trackDownloadHandler;
	private DownloadCallback trackCallback;
	
	/**
	 * A separate listener keeps track download results away from the database handler, so a
	 * finished track does not trigger an overlay render. Both completion paths clear
	 * poiTrackDownloading and notify trackCallback.
	 */
	class TrackDownloadHandler implements MapRecordListener {
		public void onDownloadReceived(String url, String saveTo, double currentByte,
				boolean isFinished, boolean isCancelled,
				byte[] receivedData, int unzippedSize, int zippedSize) {
			// Success for tracks arrives through onDownloadSaved; this callback is not expected.
			throw new RuntimeException("PoiTrackDownloadHandler wrong downloadFinishedSuccessfull called");
		}

		public void onDownloadFailed(String url, String saveTo, double currentByte,
				String error) {
			Log.v("smma", "GeologyController PoiTrackDownloadHandler downloadFinishedWithError: url: "+url+"  saveTo: "+saveTo +"  error:"+error);
			new File(saveTo).delete();
			GeologyController.this.poiTrackDownloading = false;
			// Success and failure both pass null data, so the callback learns only that the
			// download for this url has ended.
			trackCallback.didDownload(null, url);
		}

		public void onDownloadSaved(String url, String saveTo, double currentByte,
				boolean isFinished, boolean isCancelled) {
			Log.v("smma", "GeologyController PoiTrackDownloadHandler downloadFinishedSuccessfull: url: "+url+"  saveTo: "+saveTo);
			GeologyController.this.poiTrackDownloading = false;
			trackCallback.didDownload(null, url);
			// The finished file in the import directory is picked up by starting an import, which
			// must start on the UI thread's looper, not on this download thread.
			AppUtil.activity.runOnUiThread(new Runnable() {
				public void run() {
					ImportController.getInstance(null).startImport();
				}
			});
		}
	}
	
	
	/**
	 * Runs when the database download has been saved; it asks the overlay to redraw only if an
	 * overlay controller is attached.
	 */
	@Override
	public void onDownloadSaved(String url, String saveTo, double currentByte,
			boolean isFinished, boolean isCancelled) {
		if(this.overlayController!=null) {
			this.overlayController.requestRender();
		}
	}

	/**
	 * Refuses cloning, so no second instance can be made alongside the singleton.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * True when any of the given bits is set; for example, with geologyBits 0x06, bit 0x02 gives
	 * true and 0x01 gives false.
	 */
	public boolean hasGeologyBit(int bit){
		return (0 != (geologyBits & bit));
	}
	
	/**
	 * Persists the flag with commit. Only switching off reaches the overlay controller; switching
	 * on does not make the overlay visible here. A null argument fails when it is unboxed.
	 */
	public void setMapOverlayEnabled(Boolean enable) {
		this.mapOverlayEnabled = enable;
		prefs.edit().putBoolean("com.ralsaria.bwma.doGeologyMap", mapOverlayEnabled).commit();
		
		if(!enable && overlayController != null) {
			overlayController.setGeologyOverlayVisibility(false);
		}
		
	}
	
	public boolean isMapOverlayEnabled() {
		return this.mapOverlayEnabled;
	}

	/**
	 * Checks glacierAlpha to detect whether the glacier geology map should be shown
	 *  
	 * @return true if glacier map should be visible
	 */
	public boolean isGlacierVisible() {
		return glacierAlpha > 0;
	}
	
	/**
	 * Implemented by callers of downloadTrack; it is invoked once per started download, from the
	 * download's callback thread.
	 */
	public interface DownloadCallback {
		void didDownload(byte[] data, String trackUrl);
	}
	

	/**
	 * Ignores a call while another track download is running, so the second caller's callback is
	 * never invoked. The extension depends only on the URL ending: "…/a.gpx" with guid "g1" saves
	 * to <importDir>/g1.gpx, and any other URL saves to g1.xol.
	 */
	public void downloadTrack(String gpxUrl, String guid,
			DownloadCallback callback) {
		if( ! this.poiTrackDownloading){
			this.poiTrackDownloading=true;
			this.trackCallback = callback;
			String extension = gpxUrl.endsWith("gpx") ? ".gpx" : ".xol";
			String saveTo = FileUtils.getImportDir().getAbsolutePath() +"/"+ guid + extension;
			new DownloadTask(
					gpxUrl,
					saveTo,
					DownloadTask.ResourceType.db,
					false,
					false,
					false,
					trackDownloadHandler   //recipient
			).start();	
		}
	}

	/**
	 * Returns the cached text if present. Otherwise it queries the column named by the localized
	 * "lang" string. It returns null when no database is open and "" when no row matches or the
	 * query throws; the throw also triggers a re-download.
	 */
	public String lookupCode(int attributeCode, int code) {
		String result = null;
		// attribute and code combined into one cache key
		Long searchKey = (long)attributeCode*1000000000+code;
		if(codeCache!=null) result = codeCache.get(searchKey);
		if( result != null ) 	return result;
		else {
			if(this.poiDatabase==null) {
				Log.v( "smma","GeologyController.getCode dbController==null. return" );
				return null;
			}
		
			Cursor cursor = null;
			Cursor queryCursor = null;
			try{
				String langColumn = AssetController.getInstance().getString("lang");
				queryCursor = this.poiDatabase.query(
						"select "+langColumn+" from codetable where attribute='"+attributeCode+"' and code='"+code+"'");
				// moveToFirst followed by moveToPrevious leaves the cursor before the first row,
				// so a later moveToNext starts at row 0.
				queryCursor.moveToFirst();
				queryCursor.moveToPrevious();
				cursor = queryCursor;
			} catch(Exception e){
				Log.v( "smma","GeologyController: Exeption while trying to create poi cursor: "+e.getMessage()+". Deleting db..." );
				e.printStackTrace();
				if(queryCursor!=null) queryCursor.close();
				redownloadDatabase();
			}
			if(cursor!=null && cursor.moveToFirst()){
				result = cursor.getString(0);  //lang
				result.replace("|", "\r");
				// Only found values are cached, so a missing code is queried again on every call.
				if(this.codeCache==null)this.codeCache=new HashMap<Long, String>();
				codeCache.put(searchKey, result);
			} else {
				Log.v("smma", "GeologyController: code not found key:"+searchKey+" value:");
				result = "";
				
			}
			if(cursor!=null) cursor.close();
		}
		return result;
	}

	/**
	 * Returns a cursor before the first row, with columns 0–13 in the order loadPoi reads them;
	 * the caller must close it. Returns null when no database is open or the query throws; the
	 * throw also deletes the file and starts a re-download.
	 */
	public Cursor queryPoiCursor(int locationID) {
    	if(this.poiDatabase==null) {
    		Log.v( "smma","GeologyController.getCursorForPoisWithin dbController==null. return" );
    		return null;
    	}
    	
    	Cursor cursor = null;
    	Cursor queryCursor = null;
    	try{
	   		queryCursor = this.poiDatabase.query(
	   				"select p.origID, p.name, p.descCode, p.url, p.foto_url, p.nameCode, p.kanton, p.gmdCode, p.productCode, p.groupCode, p.track_url, p.subtitleCode, p.contact, p.typ from pois p WHERE p.origID="+locationID
	   			);
	 		queryCursor.moveToFirst();
	 		queryCursor.moveToPrevious();
	 		cursor = queryCursor;
    	} catch(Exception e){
    		Log.v( "smma","GeologyController: Exeption while trying to create poi cursor: "+e.getMessage()+". Deleting db..." );
    		e.printStackTrace();
    		if(queryCursor!=null) queryCursor.close();
			redownloadDatabase();
    	}
    	return cursor;
	}
	
	/**
	 * Creates an empty PoiDetails on first use, so callers never receive null from this method.
	 */
	public PoiDetails getPoiDetails() {
		if(poiDetails == null) {
			poiDetails = this.new PoiDetails();
		}
		return poiDetails;
	}
	
	/**
	 * Opens the database if needed; returns null while it is unavailable, for example while a
	 * download is pending.
	 */
	public DatabaseHelper getPoiDatabase(Activity activity) {
		return (openPoiDatabase(activity)) ? poiDatabase : null;
	}
	
	/**
	 * A missing file leads to the one-time download prompt. Any other open error deletes the file
	 * and downloads it again. The result tells whether a handle is now held.
	 */
	public boolean openPoiDatabase(Activity activity) {
	
		if(this.poiDatabase==null){
		
			try{
				this.poiDatabase=DatabaseHelper.getNamedInstance(
						activity,
						GeologyController.databaseFileName(),false,0
				);
			} catch(FileNotFoundException fnf) {
				
				poiDatabase=null;
				
				if( this.downloadPromptPending ){
					
					this.downloadPromptPending=false;
					
					showDownloadPrompt();
					
				}
				
			} catch(Exception e){
				
	    		Log.v( "smma","GeologyController: Exeption while trying to init poiDB: "+e.getMessage()+". Deleting db..." );
	    		e.printStackTrace();
	    		redownloadDatabase();
			
			}
		}
		
		return (this.poiDatabase != null);
		
	}
	
	/**
	 * Replaces poiDetails before querying, and records poiId as loaded at the end even if no row
	 * was found. A failed load therefore leaves empty details, and a repeat call with the same id
	 * returns early.
	 */
	public void loadPoi(int poiId, Activity activity) {
		
		if(this.loadedPoiId==poiId) {
			// POI was already loaded.
			Log.v("smma", "GeologyController: POI already loaded, return");
			return;
		}
		
		DatabaseHelper database;
		
		poiDetails = new PoiDetails();
		poiDetails.poiId = poiId;
		Cursor cursor = queryPoiCursor(poiId);
	
		if(	cursor != null && cursor.moveToFirst() ){
			
			int origId = cursor.getInt(0);
			

			String name = cursor.getString(1);
			int nameCodeType = cursor.getInt(5);
			// A positive name code replaces the raw name with the text for attribute 6.
			if (nameCodeType>0) {
				name = lookupCode(6, nameCodeType);
			}

			int descCodeType = cursor.getInt(2);
			// The description comes from attribute 3, and each "|" in it becomes a newline.
			String descCode = descCodeType>0 ? lookupCode(3, descCodeType) : "";
			descCode = descCode.replace("|", "\n");

			String trackUrl = cursor.getString(10);
			
			// An empty track URL is treated as none. With a track, groupName stays null and the
			// place, product and age lookups run. Without one, groupName is the raw column 9 value
			// and those lookups are skipped.
			if (trackUrl!=null && trackUrl.length()==0) trackUrl = null;
			
			String groupName = trackUrl != null ? null : cursor.getString(9); 

			String url = cursor.getString(3);

			String fotoUrl = cursor.getString(4);

			String kanton  = cursor.getString(6);
		
			int gmdCode = cursor.getInt(7);
			String placeName = gmdCode > 0 && trackUrl != null ? lookupCode(4, gmdCode) : null;
		
			int productCode= cursor.getInt(8);
			String productName = productCode > 0 && trackUrl != null ? lookupCode(2, productCode) : null;
			
			int groupCode = cursor.getInt(9);
			String ageName = groupCode > 0 && trackUrl != null ? lookupCode(1, groupCode) : null; 
			
			int subtitleCode = cursor.getInt(11);
			String subtitle = groupCode > 0 && trackUrl!=null ? lookupCode(7, subtitleCode) : null;
			
			String contact = cursor.getString(12);
			// Contact text, when present, follows the description after two carriage returns.
			descCode += contact != null && contact.length() > 0 ? "\r\r" + contact : "";
			
			int typ = cursor.getInt(13);
			String typeName = GeologyController.poiTypeName(typ);
			
			String category;
			// Type 2000 uses only its own code. Any other type prefixes its parent code: 5104
			// gives lookupCode(5, 5100) + ": " + lookupCode(5, 5104).
			if (typ == 2000) {
				category = lookupCode(5, typ);
			}
			else {
				category = lookupCode(5, typ/100 * 100) + ": "+ lookupCode(5, typ);
			}			
			String iconPath = "icons/geology/" + typeName + ".png";

			poiDetails.name = name;
			poiDetails.summary = descCode;
			poiDetails.trackUrl = trackUrl;
			poiDetails.groupName = groupName;
			poiDetails.url = url;
			poiDetails.fotoUrl = fotoUrl;
			poiDetails.kanton = kanton;
			poiDetails.productName = productName;
			poiDetails.placeName = placeName;
			poiDetails.ageName = ageName;
			poiDetails.category = subtitle;
			poiDetails.typeName = typeName;
			poiDetails.iconPath = iconPath;
			poiDetails.nameCode = subtitle;
			poiDetails.category = category;
			
			cursor.close();
			
			// Monuments are types whose thousands digit is 4: 4007/1000 is 4, while 5104/1000 is
			// 5.
			Boolean isMonument = (typ / 1000) == 4;
			poiDetails.isMonument = isMonument;
				
			Cursor partCursor=null;
	
			// Iteration order of a HashMap is not defined, so the order of groups and parts in
			// poiDetails does not follow the groupCode ordering of the query.
			final HashMap<String,ObjectPart> partsByName = new HashMap<String,ObjectPart>();
	
			if(isMonument) {
				database = this.getPoiDatabase(activity);
				try{
					partCursor = database.query(
			   				"select id, name, groupCode from objectpart where poiID="+origId +" order by groupCode");
					partCursor.moveToFirst();
					partCursor.moveToPrevious();
		    	} catch(Exception e){
		    		Log.v( "smma","GeologyPoiActivity: Exeption while trying to create poi cursor: "+e.getMessage()+". Deleting db..." );
		    		e.printStackTrace();
		    		if(partCursor!=null) partCursor.close();
					partCursor=null;
		    	}
					
				// The loop relies on the cursor starting before the first row, so the first
				// moveToNext yields row 0.
				while(partCursor!=null && partCursor.moveToNext()){
					int id = partCursor.getInt(0);
					String partName = partCursor.getString(1);
					int groupCodeI = partCursor.getInt(2);
					
					// only the first entry per part name is kept
					if(!partsByName.containsKey(partName)) {
						partsByName.put(partName, new ObjectPart(partName,id, groupCodeI));
					}
						
				}
				if(partCursor!=null) partCursor.close();
			}
				
				
			// A second query for each part fetches its group code and age; the group name comes
			// from attribute 1.
			for(String partName : partsByName.keySet()) {
				
				ObjectPart curPart = partsByName.get(partName);
				int partID = curPart.id;
				
				database = this.getPoiDatabase(activity);

				try{
					partCursor = database.query(
							"select name, poiID, productCode, placeCode, groupCode, age from objectpart where id="+partID);
					partCursor.moveToFirst();
					partCursor.moveToPrevious();
				}
				catch(Exception e){
	        		Log.v( "smma","GeologyPoiActivity: Exeption while trying to create poi cursor: "+e.getMessage()+". Deleting db..." );
	        		e.printStackTrace();
	        		if(partCursor!=null) partCursor.close();
					partCursor=null;
				}
					
				if(partCursor!=null && partCursor.moveToNext()){
						
					String objectName = partCursor.getString(0);
		    		int poiID = partCursor.getInt(1);
						
		    		int groupCodeI = partCursor.getInt(4);
		    		String groupNameI = groupCodeI > 0 ? lookupCode(1, groupCodeI) : null;
		    		String ageI = partCursor.getString(5);
		    				
		    		curPart.groupName = groupNameI;
		    		curPart.age = ageI;
		    				
		    		// groupsByName keeps one group per name, including a null name, since HashMap
		    		// accepts a null key; groups keeps the order in which groups were first seen.
		    		ObjectGroup curGroup = poiDetails.groupsByName.get(groupNameI);
		    		if(curGroup == null) {
		    			curGroup = new ObjectGroup(groupNameI);
		    			poiDetails.groupsByName.put(groupNameI, curGroup);
		    			poiDetails.groups.add(curGroup);
		    		}
		    		curGroup.parts.add(curPart);
						
		    		
		        	
		    		if(objectName != null) {
						Cursor replCursor = null;
						try {
			    			   // Single quotes in the name are doubled to stay inside the SQL
			    			   // literal; for example, d'or becomes d''or.
			    			   replCursor = database.query(
		    				   			 "select reference, url, productCode, placeCode from objectpart where name='"+objectName.replace("'", "''")+"' and poiID="+poiID+" order by placeCode, productCode");
			    		   replCursor.moveToFirst();
			    		   replCursor.moveToPrevious();
			    	   } catch(Exception e){
			    		   Log.v( "smma","GeologyPoiActivity: Exeption while trying to create poi cursor: "+e.getMessage()+". Deleting db..." );
			    		   e.printStackTrace();
			    		   if(replCursor!=null) replCursor.close();
			    		   replCursor=null;
			    	   }
						
		    		   while(replCursor!=null && replCursor.moveToNext()){
		    			   
		    			   String reference = replCursor.getString(0);
		    			   String replUrl = replCursor.getString(1); 
		    			   int referenceProductCode = replCursor.getInt(2);
		    			   // Codes of zero or less give "" rather than null, so each reference has
		    			   // non-null product and place text.
		    			   String referenceProductName = referenceProductCode>0?lookupCode(2, referenceProductCode):"";
		    			   int placeCode = replCursor.getInt(3);
		    			   String place = placeCode>0?lookupCode(4, placeCode):"";
		    			   curPart.references.add(new ObjectReference(reference,replUrl,referenceProductName,place));

		    		   }
		               if(replCursor!=null) replCursor.close();
					}
				} 
				if(partCursor!=null) partCursor.close();
			}
		}
		
		loadedPoiId	= poiDetails.poiId;
	}
	
	/**
	 * ORs the given bits in without writing the preference, unlike toggleGeologyBits, so these
	 * bits are lost on the next start unless another change persists them.
	 */
	public void addGeologyBits(int geologyBits) {
		this.geologyBits |= geologyBits;
	}
	
	/**
	 * Filled in two steps: the first objectpart query sets name and id, then the per-part query
	 * sets groupName and age and adds references.
	 */
	public class ObjectPart{
		public String name, groupName, age;
		public int id;
		public ArrayList<ObjectReference>  references;

		public ObjectPart(String name, int id, int groupCode){
			this.groupName = null;
			this.age = null;

			this.name=name;
			this.id=id;
			this.references=new ArrayList<ObjectReference>();
		}
	}
	
	public class ObjectGroup{
		public ArrayList<ObjectPart>  parts;
		public String name;
		public ObjectGroup(String name){
			this.name = name;
			this.parts=new ArrayList<ObjectPart>();
		}
	}

	/**
	 * Holds the result of loadPoi. poiId defaults to -1 and is set before any query, so it
	 * reflects the requested id even when nothing was found.
	 */
	public class PoiDetails {
		
		int poiId=-1;
		public String name, groupName;
		public String summary=null;
		public String trackUrl  = null;
		public String url       = null;
		public String fotoUrl   = null;
		public String kanton    = null;
		public String ageName;
		public String productName  	= null;
		public String placeName   	= null;
		public String typeName;
		public String category 		= null;
		public String iconPath 		= null;
		public String nameCode 		= null;

		public Boolean isMonument 	= false;
		
		public ArrayList<ObjectGroup> groups = new ArrayList<ObjectGroup>();
		public HashMap<String, ObjectGroup> groupsByName = new HashMap<String, ObjectGroup>();
		
		public PoiDetails(){
		}
		
		/**
		 * Counts groups plus all their parts, plus one for a summary when there are none. For
		 * example, 2 groups with 3 and 1 parts give 6; no groups and a non-empty summary give 1.
		 */
		public int count() {
			int count = groups.size();
			
			for(ObjectGroup g: groups) {
				count += g.parts.size();
			}
			
			// Has no detail objectParts. See if we have something in summary.
			if(count == 0 && summary != null && summary.length() > 0) {
				count++;
			}
			
			return count;
		}
	
	}

	/**
	 * Clears attributesDownloading when a download ends; on failure it also deletes both the
	 * partial file and attributesFile.
	 */
	class AttributesDownloadHandler implements MapRecordListener {
		public void onDownloadReceived(String url, String saveTo, double currentByte,
				boolean isFinished, boolean isCancelled,
				byte[] receivedData, int unzippedSize, int zippedSize) {
			throw new RuntimeException("AttributesFileDownloadHandler wrong downloadFinishedSuccessfull called");
		}

		public void onDownloadFailed(String url, String saveTo, double currentByte,
				String error) {
			new File(saveTo).delete();
			GeologyController.this.attributesFile.delete();
			GeologyController.this.attributesDownloading = false;
		}

		public void onDownloadSaved(String url, String saveTo, double currentByte,
				boolean isFinished, boolean isCancelled) {
			Log.v("smma", "GeologyController AttributesFileDownloadHandler downloadFinishedSuccessfull: url: "+url+"  saveTo: "+saveTo);
			GeologyController.this.attributesDownloading = false;
		}
	}

	/**
	 * Any positive value makes isGlacierVisible return true; the value is persisted with commit.
	 */
	public void setGlacierAlpha(float alpha) {
		this.glacierAlpha = alpha;
		prefs.edit().putFloat("com.ralsaria.bwma.glacierAlpha", this.glacierAlpha).commit();
	}
	
	/**
	 * Switches between fully shown (1) and hidden (0); any positive alpha counts as shown. Like
	 * setGlacierAlpha, this writes the preference.
	 */
	public void toggleGlacierAlpha() {
		// set to new value
		if(this.glacierAlpha <= 0) {
			this.glacierAlpha = (float)1.0;
		} else {
			this.glacierAlpha = (float)0.0;
		}
		prefs.edit().putFloat("com.ralsaria.bwma.glacierAlpha", this.glacierAlpha).commit();
	}
	
	/**
	 * Built from one row of the reference query; hasUrl is true only for a non-null, non-empty
	 * url.
	 */
	public class ObjectReference{
		public ObjectReference(String reference, String url, String productCode, String placeCode){
			this.reference=reference;
			this.url=url;
			this.productCode=productCode;
		}
		 		public Boolean hasUrl() {
		 			return this.url != null && this.url.length() > 0;
		 		}
				public String reference=null;
				public String productCode=null;
				public String url=null;

	}

}
