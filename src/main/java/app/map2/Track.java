/*
 * Keeps one GPS track and its line style in the database through TrackController. A new track
 * starts with the no-argument constructor and a timestamp name; startRecording inserts it, and
 * from then on each setter writes the track back. While recording, onLocation stores fixes with a
 * usable accuracy as points. stopRecording unregisters from LocationManager and deletes the track
 * if it has no points. The id constructor loads an existing track's metadata and points instead,
 * and computeWalkingSeconds estimates walking time from distance and height change.
 */
package app.map2;

import android.database.Cursor;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.ralsaria.smma.core.services.LocationManager;

import app.map3d.MapController.LocationMode;
import app.map3d.TrackPoint;
import app.util.DatabaseHelper;
import app.util.LocationCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Track implements LocationCallback {


	/**
	 * The database key; it is 0 until startRecording or the id constructor sets it.
	 */
	private int trackId;
	private String name = "";
	private String description  = "";
	
	/**
	 * Default style is opaque blue at width 3; startRecording restores it when all five values are
	 * zero.
	 */
	private int lineAlpha = 255;
	private int lineRed = 0;
	private int lineGreen = 0;
	private int lineBlue = 255;
	private int lineSize = 3;

	/**
	 * Null until loadPoints fills it; insertIntoDatabase sets it back to null.
	 */
	private ArrayList<TrackPoint> points = null;


	
	/**
	 * Has to be set before loadPoints or countPoints; the no-argument constructor leaves it null
	 * until startRecording.
	 */
	private DatabaseHelper dbController;	

	/**
	 * While false the setters only change fields; it is false only between the no-argument
	 * constructor and startRecording.
	 */
	private Boolean loaded = true;
	private boolean recording = false;

	/**
	 * Asked to redraw after every fix; stopRecording clears it.
	 */
	private GLSurfaceView view = null;
	
	
	public Track() {		
		setDefaultName();
		loaded = false;		
	}
	

	
    /**
     * Metadata is read first, so the loaded colours are in place before points load; an exception
     * from loadMetadata escapes the constructor.
     */
    public Track(int trackId, DatabaseHelper dbController) throws Exception
    {
    	
		this.dbController = dbController;
		this.trackId = trackId;

		loadMetadata(dbController);
		loadPoints();
    	
    	// For this one track name, the red and blue values loaded from the database are replaced.
    	if (name.equals("Jogging Gurten") ) {
    		lineRed = 0;
    		lineBlue = 255;
    	}
    	
    }
	
	private void saveToDatabase(){
		TrackController.updateTrack(this, dbController);
	}
	
	private void recordLocation(Location location) {
		// Android reports accuracy in metres and 0 when none is known, so only fixes with a known
		// accuracy of at most 350 m are stored. They go straight to the database; the points list
		// is not touched.
		if (location.getAccuracy() <= 350 && location.getAccuracy() != 0) {
			TrackPoint point = new TrackPoint(location.getLatitude(), location.getLongitude());
			point.accuracy = location.getAccuracy();
			point.speed = location.getSpeed();
			point.setAltitude(false, (float) location.getAltitude());
			TrackController.insertTrackPoint(trackId, point, dbController);
		}
			
		// The redraw is asked for even when the fix was rejected.
		if (view != null) {
			view.requestRender();
		}
	}
	
	private void deleteFromDatabase(){
		TrackController.deleteTrack(trackId, dbController);
	}
	
	/**
	 * Clears the cached points, since the new row id has none loaded yet.
	 */
	private int insertIntoDatabase() {
		int id = TrackController.insertTrack( this, dbController);
		points = null;
		return id;
	}
		
	/**
	 * Like every setter here, it writes the whole track through updateTrack only once loaded is
	 * true; before startRecording the value is only kept and goes into the database with the
	 * insert.
	 */
	public void setLineGreen(int lineGreen) {
		this.lineGreen = lineGreen;
		if (loaded == true) {
			saveToDatabase();
		}
	}




	public void setLineRed(int lineRed) {
		this.lineRed = lineRed;
		if (loaded == true) {
			saveToDatabase();
		}
	}




	public void setLineSize(int lineSize) {
		this.lineSize = lineSize;
		if (loaded == true) {
			saveToDatabase();
		}
	}




	public void setName(String name) {
		this.name = name;
		if (loaded == true) {
			saveToDatabase();
		}
	}


	/**
	 * Returns true when the track is kept and false when it was deleted because it had no points;
	 * countPoints needs dbController set.
	 */
	public boolean stopRecording() {

		LocationManager.getInstance().removeListener(this);
		recording = false;
		view = null;

		
		// an empty track is not kept
		if (countPoints() == 0) {					
			delete();					
		}
		else {
			return true;
		}		
	
		return false;
	}

	@Override
	public void onLocationModeChanged(LocationMode mode) {
	}

	@Override
	public void onLocation(Location location) {

		if (recording) {
			recordLocation(location);
		}
		else {
			// A fix that arrives after recording was turned off unregisters the track again.
			stopRecording();
		}
	}

	/**
	 * Writes through the given helper rather than the stored one; the cached points list is not
	 * refreshed until loadPoints runs.
	 */
	public void addPoint(TrackPoint point, DatabaseHelper dbController) {
		TrackController.insertTrackPoint(trackId, point, dbController);
	}
	
	public void addPoints(ArrayList<TrackPoint> points, DatabaseHelper dbController) {
		for (TrackPoint point : points) {
			addPoint(point, dbController);
		}
	}

	public void delete() {		
		deleteFromDatabase();
	}
	
	/**
	 * Name and style are settled before the insert so that the new row gets them; loaded is set
	 * only after the insert, so later setters update that row.
	 */
	public void startRecording(DatabaseHelper dbController) {
		this.dbController = dbController;
		
		if (name == null) {
			setDefaultName();
		}

		if (lineAlpha == 0 && lineRed == 0 && lineGreen == 0 && lineBlue == 0 && lineSize == 0) {
			lineAlpha = 255;
			lineRed = 0;
			lineGreen = 0;
			lineBlue = 255;
			lineSize = 3;
		}
			
		trackId = insertIntoDatabase();
		loaded = true;
		recording = true;
	}
	
	public String getDescription() {
		return description;
	}

 
	
	
	private double[] walkingTimeCoefficients = {14.271, 3.6992, 2.5922, -1.4384, 0.32105, 0.81542, -0.090261, -0.20757,
			0.010192, 0.028588, -0.00057466, -0.0021842, 0.000015176, 0.000086894, -0.00000013584, -0.0000014026};
	
	
	
	/**
	 * gradient = 10 × rise / distance. Within ±2.5 a polynomial over the first 15 coefficients is
	 * used; outside that range it is linear. For example, distance 100 and rise 30 give gradient
	 * 3, minutesPerKm 51 and a result of 100 × 60 × 51 / 1000 = 306; a fall of 30 gives minutesPerKm
	 * 27 and 162.
	 */
	public double computeWalkingSeconds(float rawDistance, float elevation1, float elevation2) {
		
		// A zero distance returns 0 before the gradient, which divides by the distance, is
		// computed.
		if (rawDistance == 0) return 0;
		
		int maxDegree = 15;
		double minutesPerKm = 0;
		double gradient = 10.0 * (elevation2 - elevation1) / rawDistance;
		
		// A gradient of exactly ±2.5 takes the linear branch, for example 2.5 giving 17 × 2.5 =
		// 42.5 minutes per km.
		if (gradient >-2.5 && gradient < 2.5) {
			for (int i = 0; i < maxDegree; i++) {
				minutesPerKm += walkingTimeCoefficients[i] * Math.pow(gradient, i);
			}
		}
		else if (gradient > 0) {
			minutesPerKm = 17 * gradient;
		}
		else {
			minutesPerKm = -9 * gradient;
		}
		return rawDistance * 60.0 * minutesPerKm / 1000;
	}



	public int getLineAlpha() {
		return lineAlpha;
	}



	public int getLineBlue() {
		return lineBlue;
	}




	public int getLineGreen() {
		return lineGreen;
	}




	public int getLineRed() {
		return lineRed;
	}




	public int getLineSize() {
		return lineSize;
	}




	public String getName() {
		return name;
	}
	
	/**
	 * Asks the database on every call rather than using the points list.
	 */
	public int countPoints() {
		return TrackController.getWaypointCountForTrack(trackId, dbController);
	}
		
	
	public ArrayList<TrackPoint> getPoints() {
		return points;
	}
	
	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}
		
	
	/**
	 * Throws when no dbController is set. If the query fails the error is logged and the points
	 * list stays empty.
	 */
	public void loadPoints() {
		
		if (dbController == null) {
			throw new RuntimeException("Track: loadTrackCoors called without dbController set!");
		}
		
		points = new ArrayList<TrackPoint>();
		Cursor c = null;
		TrackPoint barePointBefore = null, barePointLater = null;
		
		try {
			c = TrackController.getTrackPoints(trackId, dbController, false);
		}
		catch(Exception e) {
			Log.v("smma", "Track could not load trackCoors: "+ e.getMessage());
			e.printStackTrace();
		}
		
		if (c != null) {
		
			c.getCount();
			
			//go over each row, build coordinates
			//and add to list			

			while (true) {
				TrackPoint coor = new TrackPoint();
				coor.setX(c.getInt(c.getColumnIndex("x")));
				coor.setY(c.getInt(c.getColumnIndex("y")));
				coor.z =  c.getFloat(c.getColumnIndex("z"));
				// A stored height of 0 is replaced by the elevation model's height at the point.
				if (coor.z == 0) {
					coor.z = (float)ElevationModel.getInstance().getElevation(coor.x, coor.y);
				}
				
				coor.name = c.getString(c.getColumnIndex("name"));
				coor.description = c.getString(c.getColumnIndex("description"));
				coor.imageName = c.getString(c.getColumnIndex("imageName"));
				// The column holds seconds; Date expects milliseconds.
				long ts = c.getLong(c.getColumnIndex("timestamp")) * 1000;
				coor.timestamp = new java.util.Date(ts);
				coor.accuracy = c.getFloat(c.getColumnIndex("accuracy"));
				coor.speed = c.getFloat(c.getColumnIndex("speed"));
				
				// Inserting at index 0 reverses the cursor order: rows A, B, C become the list C,
				// B, A.
				points.add(0, coor);
				
				if (barePointBefore != null) {
					barePointLater = coor;
	
					double rawDistance = barePointLater.distanceTo(barePointBefore);
					float altitudeBefore = barePointBefore.z;
					
					computeWalkingSeconds((float)rawDistance, barePointLater.z, altitudeBefore);
				}
				
				barePointBefore = coor;
				
				if (c.moveToNext()) {
					continue;
				}
				else {
					break;
				}
			}
		
			//close cursor
			c.close();
		}
	}
	
	/**
	 * Overwrites the name, description and all five style values from the track row.
	 */
	public void loadMetadata(DatabaseHelper dbController) throws Exception {
		
	    Cursor c = TrackController.getTrack(trackId, dbController);
	    
	    
	    //fill data values
	    name = c.getString(c.getColumnIndex("name"));
	    description = c.getString(c.getColumnIndex("description"));
	    lineAlpha = c.getInt(c.getColumnIndex("lineColorAlpha"));
	    lineRed = c.getInt(c.getColumnIndex("lineColorRed"));
	    lineGreen = c.getInt(c.getColumnIndex("lineColorGreen"));
	    lineBlue = c.getInt(c.getColumnIndex("lineColorBlue"));
	    lineSize = c.getInt(c.getColumnIndex("lineSize"));
	        
		//close cursor
	    c.close();
		    
	}



	/**
	 * Gives "Track " followed by the current local time in the form yyyy-MM-dd HH:mm:ss. It sets
	 * the field directly, so nothing is written to the database even when loaded.
	 */
	public void setDefaultName() {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String currentDateandTime = sdf.format(new Date());	        		
		name = "Track " + currentDateandTime;
	}




	public void setDescription(String description) {
		this.description = description;
		if (loaded == true) {
			saveToDatabase();
		}
	}




	public void setLineAlpha(int lineAlpha) {
		this.lineAlpha = lineAlpha;
		if (loaded == true) {
			saveToDatabase();
		}
	}




	public void setLineBlue(int lineBlue) {
		this.lineBlue = lineBlue;
		if (loaded == true) {
			saveToDatabase();
		}
	}
	
}
