/*
 * Runs the map screen and connects the map view, the location service, the rotation sensor, the
 * track database and the bottom-sheet fragments. Location fixes from LocationController arrive in
 * onLocationChanged, which moves the map, shows nearby-track summaries and gives directions while
 * navigating. Rotation-vector events become a heading that turns the map in compass mode. Map taps
 * come back through the MapView delegate and open a picker or an edit fragment in the bottom
 * sheet. GPX, KML, KMZ and LOC files from the launch intent, and rows from an older database, are
 * written into TrackDatabase. Shared preferences hold the current track id, the POI switch and
 * each action button's favorite flag; onCreate must assign them before anything reads them.
 */
package com.ralsaria.mapslibrary

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import app.map.LocationController
import app.map.MapObjects
import app.map.CoordinateConverter
import app.map.PointObjectFull as PoiDetail
import app.map.RouteFinder
import app.map.RouteObject
import app.map.SheetNameLoader
import app.map.StorageHelper
import app.map.logDebug
import app.map.logError
import app.map.logSilent
import app.ui.ActionsFragment
import app.ui.InfoFragment2 as CenterInfoFragment
import app.ui.InfoFragment
import app.ui.MapAction
import app.ui.MeasurementFragment
import app.ui.PoiDetailFragment
import app.ui.SearchNameFragment
import app.ui.TextImageAdapter
import app.ui.TrackEditFragment
import app.ui.WaypointEditFragment
import app.ui.WaypointListFragment
import app.db.GpsFileParser
import app.util.FileSharer
import app.db.Track
import app.db.TrackDatabase
import app.db.TrackPoint
import app.db.Waypoint
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.math.PI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The open members (defaults, picker, drawer handling, migration, object dispatch, lerp, sharing,
 * action setup, default data) are the points where a subclass can change behavior. All other state
 * lives in the fields below and is shared between lifecycle callbacks and click handlers.
 */
open class MapActivity : AppCompatActivity(), MapView.MapViewDelegate, LocationController.LocationDelegate, SensorEventListener {
	/**
	 * Request codes for requestPermissions. onRequestPermissionsResult maps 333 back to
	 * startRecording and 111 back to startLocationTracking, so each value must stay distinct.
	 */
	private val locationPermissionRequest = 333
	private val navigationPermissionRequest = 111

	private lateinit var sensorManager: SensorManager
	/**
	 * True while LocationController holds a recording track. onStart sets it when a recording
	 * outlived the activity. onStop reads it to decide whether location updates and the sensor
	 * keep running.
	 */
	private var isRecording = false
	private var isPaused = false
	/**
	 * Set by the navi action and read in onLocationChanged to decide whether the current track
	 * gives directions.
	 */
	private var navigating = false

	lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
	lateinit var mapView: MapView
	lateinit var nameObjects : MapObjects
	lateinit var mDrawerLayout: DrawerLayout
	lateinit var locationButton: ImageButton
	lateinit var navigationView: NavigationView
	lateinit var calazoDAO: TrackDatabase

	var selectedWaypoint: Waypoint? = null
	lateinit var sharedPreferences: SharedPreferences
	/**
	 * Reused buffers for every sensor event: a 3x3 rotation matrix and azimuth/pitch/roll in
	 * radians. updateHeading reads orientation[0].
	 */
	private val rotationMatrix = FloatArray(9)
	private val orientation = FloatArray(3)

	/**
	 * Created lazily by getLocationOverlay, so the download starts only on first use.
	 */
	private var locationOverlay: SheetNameLoader? = null

	/**
	 * Cycled by the locate button and changed by navi and by a finished map move.
	 * applyTrackingMode turns the value into starting or stopping location updates.
	 */
	var trackingMode = TrackingMode.OFF
	/**
	 * In-memory copy of every stored waypoint. It is refreshed by reloadWaypoints after inserts,
	 * and the map reads it through loadPoisInArea.
	 */
	private var waypoints: List<Waypoint> = emptyList()
	private var poisEnabled = true
	/**
	 * Used only when the preferences hold no saved view. The center is longitude as x and latitude
	 * as y, matching the PointF convention in onLocationChanged.
	 */
	open val defaultScale = 200000
	open val defaultCenter = PointF(16.37382f, 48.208176f)
	/**
	 * Names the map configuration file passed to mapView.setup as "<region>.json", so "BEV" gives
	 * "BEV.json". A stored preference replaces it in onCreate.
	 */
	open var defaultRegion = "BEV"

	/**
	 * Written only through setCurrentTrack, so the preference with the track id always follows it.
	 */
	var currentTrack: Track? = null
		private set
	/**
	 * Filled in order by setupActionButtons. refreshActionButtons re-adds the selected ones in
	 * this order, which makes it the on-screen button order.
	 */
	val actions: MutableList<MapAction> = mutableListOf()

	/**
	 * Reaches the measurement readout only when the fragment in the container is a
	 * MeasurementFragment; otherwise the string is dropped.
	 */
	override fun showTrackLength(measurementString: String) {
		val f = supportFragmentManager.findFragmentById(R.id.fragment_container)
		if (f is MeasurementFragment) f.setMeasurement(measurementString)
	}

	/**
	 * Back is consumed by the first case that applies. A POI web page steps back unless its
	 * objects come from "ch_oev.db". Then an open drawer closes. Then an expanded sheet pops one
	 * back-stack entry, or collapses if the stack is empty. Only otherwise does the default leave
	 * the activity. Leaving a waypoint editor also clears selectedWaypoint.
	 */
	override fun onBackPressed() {
		val frag = supportFragmentManager.fragments.lastOrNull { it.isVisible }
		if (frag is WaypointEditFragment) selectedWaypoint = null
		if (frag is PoiDetailFragment && frag.webView.canGoBack() && frag.poi.mapObjects.dbName != "ch_oev.db") {
			frag.webView.goBack()
			return
		}
		if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START)
			return
		}
		if(bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
			if(supportFragmentManager.backStackEntryCount>0) supportFragmentManager.popBackStack()
			else bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
			return
		}
		super.onBackPressed()
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		logSilent { "Configration changed" }
		super.onConfigurationChanged(newConfig)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		// Must be assigned before setPoisEnabled and setCurrentTrack, which both write to it.
		sharedPreferences = getSharedPreferences( "${packageName}_preferences", MODE_PRIVATE)

		setPoisEnabled(sharedPreferences.getBoolean(getString(R.string.key_isPOIsActive), true))
		calazoDAO = TrackDatabase.instance
		calazoDAO.init(this)
		reloadWaypoints()
		// -1 is the marker setCurrentTrack stores for "no track", so it also serves as the default
		// when nothing is saved.
		val id = sharedPreferences.getInt(getString(R.string.key_currentTrackId), -1)
		if (id == -1) setCurrentTrack(null)
		else setCurrentTrack(calazoDAO.getTrack(id))

		mapView = findViewById(R.id.mapview)
		locationButton = findViewById(R.id.locatemebutton)
		sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

		// From API 30 the status bar is hidden through WindowInsetsController; older versions use
		// the fullscreen window flag.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			val controller = window.insetsController
			controller?.hide(WindowInsets.Type.statusBars())
		} else {
			window.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
			)
		}
		val bottomSheet = findViewById<LinearLayout>(R.id.bottom_sheet_container)
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
		bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
		mDrawerLayout = findViewById(R.id.drawer_layout)
		// The drawer cannot be opened by a swipe; only the menu button opens it, through
		// openDrawer.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
		mDrawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
			override fun onDrawerStateChanged(newState: Int) {}
			override fun onDrawerOpened(drawerView: View) {}
			override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
			override fun onDrawerClosed(drawerView: View) {}
		})
		navigationView = findViewById(R.id.nav_view)

		navigationView.setNavigationItemSelectedListener { onDrawerItemSelected(it) }
		locationButton.setOnClickListener { onLocateClicked(it) }
		findViewById<ImageButton>(R.id.menu_button).setOnClickListener { onMenuButtonClicked(it) }
		// Must run before onResume, because refreshActionButtons there builds views from the
		// actions list that this fills.
		setupActionButtons()

		val tileStoragePath = StorageHelper.getMapDir(this)

		// The default is passed as the fallback, so the non-null assertion holds unless a null was
		// stored under the key.
		defaultRegion = sharedPreferences.getString(getString(R.string.key_defaultRegion), defaultRegion)!!
		mapView.setup(
			this,
			"$defaultRegion.json",
			this,
			tileStoragePath.absolutePath
		)
		mapView.setCenterAndScale(
			PointF(
				sharedPreferences.getFloat("lat",defaultCenter.x),
				sharedPreferences.getFloat("lon", defaultCenter.y)),
			sharedPreferences.getInt("mapScale",defaultScale)
		)

		val lang = getString(R.string.pref_names)
		nameObjects = MapObjects(this, lang, "Ortsdaten")
		// The database download is started only when initialize returns true.
		if(nameObjects.initialize(mapView,
				MapView.Projection.MERCATOR, StorageHelper.getStoragePath(this)!!)) nameObjects.downloadDatabase()

		// Old database contents are moved over in the background
		CoroutineScope(Job() + Dispatchers.IO).launch {
			migrateLegacyDataAsync()
		}

		// Import from an opened file. The content MIME type decides the format first. If it is
		// inconclusive, the first three lines of text are searched for markers. The stream is then
		// opened again, because the sniffing pass consumed the first one.
		val importFilePath = intent?.data?.encodedPath
		if(importFilePath != null) {
			val name = java.io.File(importFilePath).name
			val suffix = name.substring(name.lastIndexOf(".") + 1)
			Log.v("smma", "Main handlePossibleFile IntentDataType:${contentResolver.getType(intent.data!!)}")
			val type = contentResolver.getType(intent.data!!)
			var importFileType: String? = null
			if (type == "application/gpx+xml" || type == "application/gpx") importFileType = "gpx"
			else if (type == "application/vnd.google-earth.kml+xml") importFileType = "kml"

			val inputStream = contentResolver.openInputStream(intent.data!!)!!
			// For KMZ, the archive entries are scanned until the first one ending in ".kml", which
			// is parsed straight from the zip stream. Either return exits onCreate itself, so
			// nothing after this block runs for a KMZ file.
			if (type == "application/vnd.google-earth.kmz") {
				Log.v("smma", "kmz detected - lets unzip it")
				ZipInputStream(BufferedInputStream(inputStream)).use { zipInputStream ->
					while (true) {
						val entry: ZipEntry = zipInputStream.nextEntry ?: return
						val filename = entry.name
						Log.v("smma", "filename = $filename")
						if (filename.endsWith(".kml")) {
							importKml(zipInputStream)
							return
						}
					}
				}
			}

			val reader = BufferedReader(InputStreamReader(inputStream))
			val responseData = StringBuilder()
			// Reads at most three lines (0..2) and joins them without separators, as a small
			// header to sniff.
			for (i in 0..2) {
				val line = reader.readLine() ?: break
				responseData.append(line)
			}
			inputStream.close()
			val headers = responseData.toString()
			// A known MIME type wins. Otherwise the markers are tested in this order, so a header
			// containing both "gpx" and "kml" counts as gpx, and one with "overlay" becomes "xol".
			val filetype = importFileType ?: when {
				headers.contains("gpx") -> "gpx"
				headers.contains("overlay") -> "xol"
				headers.contains("kml") -> "kml"
				headers.contains("loc") -> "loc"
				else -> null
			}
			if(filetype != null) {
				val file = contentResolver.openInputStream(intent.data!!)
				Log.v("smma", "Main detected $filetype file")
				val cal: Calendar = Calendar.getInstance()
				val sdf = SimpleDateFormat("yyyy-MM-dd_-HH_mm_ss")
				val timeText = sdf.format(cal.time)
				val fileName = "${StorageHelper.getImportDir(this)}/external_$timeText.$filetype"
				val targetFile = java.io.File(fileName)
				if (filetype == "gpx") {
					val gpxReader = BufferedReader(InputStreamReader(file))
					val gpxData = StringBuilder()
					while (true) {
						val line = gpxReader.readLine() ?: break
						gpxData.append(line)
					}
					file!!.close()
					// The whole GPX file is joined into one string before parsing; line breaks are
					// dropped.
					val gpx = GpsFileParser().parseGpx(gpxData.toString())
					var lastTrack: Track? = null
					var lastImportedWaypoint: Waypoint? = null
					for (track in gpx.tracks) {
						lastTrack = track
						calazoDAO.insertTrack(track)
					}
					for (waypoint in gpx.waypoints) {
						calazoDAO.insertWaypoint(waypoint)
						lastImportedWaypoint = waypoint
					}
					// The last imported track becomes the current one and opens in the editor.
					// Centering on its first point is posted two seconds later on the main looper.
					lastTrack?.let {
						setCurrentTrack(it)
						showFragment(TrackEditFragment())
						if (currentTrack!!.trackpoints.size > 0) {
							Handler(Looper.getMainLooper()).postDelayed({
								mapView.center = currentTrack!!.trackpoints[0].coor
							}, 2000)
						}
					}
					// Waypoints alone center the map on the last one; when tracks were imported
					// too, the track takes priority.
					if(lastImportedWaypoint != null && lastTrack == null) {
						reloadWaypoints()
						Handler(Looper.getMainLooper()).postDelayed({
							mapView.center = lastImportedWaypoint!!.coor
						}, 2000)
					}
					if(lastTrack != null || lastImportedWaypoint != null) {
						val msg = "${gpx.tracks.size} tracks ${getString(R.string.tracksAnd)} ${gpx.waypoints.size} waypoints ${getString(R.string.waypointsWerdenImportiert)}"
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
					}
				}
				else if (filetype == "kml") importKml(file!!)
				else if (filetype == "loc") {
					val parser = GpsFileParser()
					// A LOC file gives at most one waypoint; null means nothing was parsed and no
					// message appears.
					val waypoint = parser.parseLoc(file!!)
					if (waypoint != null) {
						calazoDAO.insertWaypoint(waypoint)
						reloadWaypoints()
						Handler(Looper.getMainLooper()).postDelayed({
							mapView.center = waypoint.coor
						}, 2000)
						val msg = "1 waypoint ${getString(R.string.waypointsWerdenImportiert)}"
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
					}
				}
			}
			inputStream.close()
		}
	}

	override fun onDestroy() {
		// Closes the database behind every MapObjects entry the map view holds before the activity
		// is torn down.
		mapView.mapObjectsList.forEach {
			it.value.closeDatabase()
		}
		super.onDestroy()
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray,) {
		// Only the first grant result is checked, because each request asks for the single
		// fine-location permission.
		if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == navigationPermissionRequest) startLocationTracking()
			else if (requestCode == locationPermissionRequest) startRecording()
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	override fun onResume() {
		// Rebuilds the action buttons on each resume, so favorite changes made elsewhere appear on
		// screen.
		refreshActionButtons()
		super.onResume()
	}

	override fun onSensorChanged(event: SensorEvent) {
		if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
			// The X/Z remap gives azimuth for a device held upright rather than lying flat.
			// orientation[0] is then the heading in radians, from -π to π.
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
			SensorManager.remapCoordinateSystem(
				rotationMatrix,
				SensorManager.AXIS_X,
				SensorManager.AXIS_Z,
				rotationMatrix
			)
			SensorManager.getOrientation(rotationMatrix, orientation)
		}
		// Called for every sensor event, including other types, so the map is redrawn each time.
		updateHeading()
	}

	override fun onStart() {
		// Binds the service and registers this activity as a delegate on every start. onStop
		// undoes both.
		LocationController.companion.getInstance(this).bindService(this)
		// A recording that kept running while the activity was gone is adopted again as the
		// current track.
		LocationController.companion.getInstance(this).recordingTrack?.let { track ->
			isRecording = true
			setCurrentTrack(track)
		}
		LocationController.companion.getInstance(this).addDelegate(this, false)
		super.onStart()
	}

	override fun onStop() {
		// While recording, location updates and the rotation sensor stay registered after the
		// screen stops.
		if(!isRecording) {
			LocationController.companion.getInstance(this).removeDelegate(this)
			sensorManager.unregisterListener(this)
		}
		LocationController.companion.getInstance(this).removeExtraDelegate(this)
		LocationController.companion.getInstance(this).unbindService(this)
		super.onStop()
	}

	override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}


	override fun hasPendingWork(): Boolean = true

	override fun canDownload(): Boolean = true

	override fun countDownload() {}

	override fun onScaleChanged(newCenter: PointF?, scaleFactor: Float) {}

	/**
	 * Any finished map move drops follow mode to OFF, which stops location updates, so the map is
	 * not pulled back to the fix.
	 */
	override fun onMoveFinished() {
		when (trackingMode) {
			TrackingMode.OFF -> {}
			else -> {
				trackingMode = TrackingMode.OFF
				updateLocationButtonIcon()
				applyTrackingMode()
			}
		}
	}

	/**
	 * An empty selection hides the sheet. A single selected object that is not a touch point opens
	 * directly. Otherwise a picker is built from three lists kept parallel by index. Each branch
	 * that continues skips icons.add, and it also adds nothing to names or picked, so the lists
	 * stay aligned. Example: [Waypoint "Hut", PointF] with no goals gives two rows: "Hut" and
	 * "Ziel setzen" (tag 1).
	 */
	override fun onObjectsSelected(list: List<Any>, allowSingleUse: Boolean) {
		if (list.isEmpty()) {
			bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
			return
		}

		if (list.size == 1 && list[0] !is PointF) {
			onObjectTouched(list[0])
			return
		}

		bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

		val names = mutableListOf<String>()
		val picked = mutableListOf<Any>()
		val icons = mutableListOf<Any?>()
		var touchPointF: PointF? = null
		for (o in list) {
			val icon = when (o) {
				is PoiDetail -> {
					// A POI with an empty name is labeled with its source's display name instead.
					names.add(if(o.name != "") o.name else o.mapObjects.displayName)
					picked.add(o)
					o.pointType.icon
				}

				is Waypoint -> {
					names.add(o.name)
					picked.add(o)
					R.drawable.fancy_poi
				}

				is Track -> {
					names.add(o.name)
					picked.add(o)
					R.drawable.fancy_track
				}

				is RouteObject -> {
					names.add(o.name + " " + o.type)
					picked.add(o)
					o.icon
				}

				is PointF -> {
					// If several touch points are present, the last one is used for the routing
					// entries.
					touchPointF = o
					continue
				}

				else -> {
					continue
				}
			}
			icons.add(icon)
		}
		if(touchPointF != null) {
			names.add("Ziel setzen")
			// The tag picks the action in handleTouch: 1 replaces the goals, and 2, 3 and 4 need
			// existing goals, so they are offered only when mapView.goals is set.
			val tpt = TouchPointF(1, touchPointF)
			picked.add(tpt)
			icons.add(null)
			if(mapView.goals != null) {
				names.add("Route ab hier finden")
				picked.add(tpt.copy(tag = 2))
				icons.add(null)
				names.add("Zwischenziel setzen")
				picked.add(tpt.copy(tag = 3))
				icons.add(null)
				names.add("Ziel(e) löschen")
				picked.add(tpt.copy(tag = 4))
				icons.add(null)
			}
		}
		showObjectPicker(names, picked, icons)
	}

	open fun showObjectPicker(
		stringList: List<String>,
		objectList: List<Any>,
		imageList: List<Any?>
	) {
		// A chosen row is mapped back through the same index into objectList and handled like a
		// direct touch.
		val adapter = TextImageAdapter(applicationContext, stringList, imageList)
		androidx.appcompat.app.AlertDialog.Builder(this)
			.setAdapter(adapter) { _, which ->
				val selectedObject = objectList[which]
				onObjectTouched(selectedObject)
			}
			.show()
	}


	override fun loadActiveTrack(): Track? = currentTrack

	override fun onCenterChanged() {}

	/**
	 * The area arguments are ignored; either all cached waypoints or none are returned, depending
	 * on the POI switch.
	 */
	override fun loadPoisInArea(centerPosition: PointF, range: PointF): List<Waypoint> {
		logDebug { "getPois $centerPosition, $range" }
		if(!poisEnabled) return emptyList()
		return waypoints
	}

	override fun onTouchConsumed(lngLat: PointF): Boolean = false

	override fun onDownloadComplete() {
	}

	override fun onLongPressAt(latLng: PointF) {
		logDebug { "Got longpress" }
	}

	override fun onLocationChanged(location: Location?) {
		location?.let {
			logError {
				"GOT LOCATION: LAT: ${it.latitude} LON: ${it.longitude} BEARING: ${it.bearing}"
			}
			// PointF holds longitude as x and latitude as y. The map follows the fix unless the
			// locate button is off.
			val point = PointF(it.longitude.toFloat(), it.latitude.toFloat())
			mapView.lastLocation = point
			// With mode OFF only lastLocation changes, so the marker moves but the view stays put.
			if (trackingMode != TrackingMode.OFF) mapView.center = point
			currentTrack?.let { track ->
				showNearbyTrackMessage(point)
				if(navigating) {
					currentTrack?.provideDirections(point, it.accuracy.toDouble(), this, getString(R.string.pref_volume))
				}
			}
		}
	}

	/**
	 * Tracks with two or fewer points are discarded. Otherwise the edit is saved, as an update
	 * when a current track exists and as an insert when none does. The track is read back by id so
	 * the current track is the stored copy, and then it opens in the editor.
	 */
	override fun onTrackTapped(track: Track) {
		mapView.trackToEdit = null
		if(track.trackpoints.size<=2) return
		val id = if(currentTrack != null) calazoDAO.updateTrack(track)
		else calazoDAO.insertTrack(track).toInt()
		setCurrentTrack(calazoDAO.getTrack(id))
		mapView.recompute()
		showFragment(TrackEditFragment())
		bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
	}

	override fun onMeasuringStopped() {
		bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
	}

	override fun onCenterUpdated(newCenter: PointF?, newScale: Float?) {
		val f = supportFragmentManager.findFragmentById(R.id.fragment_container)
		if (f is CenterInfoFragment) f.updateCenter(newCenter)
	}

	fun hasLocationPermission(): Boolean {
		// Below API 23 permissions are granted at install time, so the check always passes there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED
	}

	fun reloadWaypoints() {
		waypoints = calazoDAO.allWaypoints
	}

	/**
	 * Also persists the switch, which onCreate reads back on the next launch.
	 */
	fun setPoisEnabled(enabled: Boolean) {
		poisEnabled = enabled
		sharedPreferences.edit().putBoolean(getString(R.string.key_isPOIsActive), enabled).apply()
	}

	fun isPaused(): Boolean {
		return isPaused
	}

	/**
	 * The controller keeps the recording track, but removing it as an extra delegate stops it from
	 * receiving fixes until resumeRecording adds it back. Both need recordingTrack to be non-null.
	 */
	fun pauseRecording() {
		isPaused = true
		val track = LocationController.getInstance().recordingTrack
		LocationController.getInstance().removeExtraDelegate(track!!)
		updateRecordButton()
	}

	fun resumeRecording() {
		isPaused = false
		val track = LocationController.getInstance().recordingTrack
		LocationController.getInstance().addExtraDelegate(track!!)
		updateRecordButton()
	}

	fun isRecordingNow(): Boolean = isRecording

	private fun onDrawerItemSelected(item: MenuItem): Boolean {
		showDrawerItem(item)
		mDrawerLayout.closeDrawer(GravityCompat.START)
		return true
	}

	/**
	 * Each press moves OFF → LOCATION → COMPASS → OFF. The COMPASS step changes nothing in
	 * applyTrackingMode, so the updates started for LOCATION keep running.
	 */
	private fun onLocateClicked(view: View) {
		trackingMode = when (trackingMode) {
			TrackingMode.OFF -> TrackingMode.LOCATION
			TrackingMode.LOCATION -> TrackingMode.COMPASS
			TrackingMode.COMPASS -> TrackingMode.OFF
		}
		updateLocationButtonIcon()
		applyTrackingMode()
	}

	private fun onMenuButtonClicked(view: View) {
		mDrawerLayout.openDrawer(GravityCompat.START)
	}

	fun updateLocationButtonIcon() {
		val iconRes = when (trackingMode) {
			TrackingMode.OFF -> R.drawable.location_button_off
			TrackingMode.LOCATION -> R.drawable.location_button_location
			TrackingMode.COMPASS -> R.drawable.location_button_compass
		}
		locationButton.setImageResource(iconRes)
	}

	/**
	 * With permission, a new track is stamped with the current time, named from it and handed to
	 * the controller, which feeds it fixes. Without permission, the request is made, and a grant
	 * re-enters here through onRequestPermissionsResult with code 333.
	 */
	fun startRecording() {
		if (hasLocationPermission()) {
			isRecording = true
			isPaused = false
			val track = Track()
			track.timestamp = System.currentTimeMillis()
			track.name = "Track ${CoordinateConverter.instance.formatTimestamp(Date(track.timestamp))}"
			LocationController.getInstance().recordingTrack = track
			setCurrentTrack(track)
			LocationController.getInstance().addExtraDelegate(track)
			updateRecordButton()
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(
					arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
					locationPermissionRequest,
				)
			}
		}
	}

	/**
	 * Saves the finished track, makes it current, releases it from the controller and opens it for
	 * editing. recordingTrack must be set when this is called.
	 */
	fun stopRecording() {
		isRecording = false
		isPaused = false
		val track = LocationController.getInstance().recordingTrack
		LocationController.getInstance().removeExtraDelegate(track!!)
		calazoDAO.insertTrack(track)
		setCurrentTrack(track)
		LocationController.getInstance().recordingTrack = null
		showFragment(TrackEditFragment())
		updateRecordButton()
	}

	fun showRecordDialog() {
		AlertDialog.Builder(this).apply {
			setTitle(R.string.recordingIsSuspendedPrompt)
			setCancelable(false)
			setPositiveButton(R.string.resume) { dialog, _ ->
				pauseRecording()
				dialog.cancel()
			}
			setNegativeButton(R.string.forget) { dialog, _ ->
				stopRecording()
				dialog.cancel()
			}
		}.create().show()
	}

	/**
	 * Requires a "record" action whose button view is in the row; refreshActionButtons calls this
	 * only after adding that view. Icons: not recording → start, paused → resume, otherwise →
	 * stop.
	 */
	fun updateRecordButton() {
		val buttonRow = findViewById<LinearLayout>(R.id.action_buttons_container)
		val thisAction = actions.lastOrNull { it.name == "record" }!!
		val recordButton = buttonRow.findViewById<ImageButton>(thisAction.viewID)
		recordButton.imageTintList = AppCompatResources.getColorStateList(
			this,
			if (isRecording) R.color.mapButtonFavorite else R.color.mapButtonDefault
		)
		recordButton.setImageResource(
			when {
				!isRecording -> R.drawable.fancy_record_start
				isPaused -> R.drawable.fancy_record_resume
				else -> R.drawable.fancy_record_stop
			}
		)
	}

	/**
	 * Same lookup as updateRecordButton, for the "navi" action; only the tint follows the
	 * navigating flag.
	 */
	fun updateNaviButtonTint() {
		val buttonRow = findViewById<LinearLayout>(R.id.action_buttons_container)
		val thisAction = actions.lastOrNull { it.name == "navi" }!!
		val naviButton = buttonRow.findViewById<ImageButton>(thisAction.viewID)
		naviButton.imageTintList = AppCompatResources.getColorStateList(
			this,
			if (navigating) R.color.mapButtonFavorite else R.color.mapButtonDefault
		)
	}

	/**
	 * Matches the menu item's title against localized strings, so a title that matches none of
	 * them returns without showing anything.
	 */
	open fun showDrawerItem(menuItem: MenuItem) {
		val fragment = when (menuItem.title) {
			getString(R.string.alleAktionen) -> ActionsFragment()
			getString(R.string.showWaypoints) -> WaypointListFragment()
			getString(R.string.lineal) -> MeasurementFragment()
			else -> return
		}
		showFragment(fragment)
	}

	fun showFragment(fragment: Fragment) {
		// backStackEntryCount is read once, so the loop pops the whole stack synchronously before
		// the new fragment replaces the container. An empty stack gives zero iterations.
		for (i in 0..supportFragmentManager.backStackEntryCount-1) supportFragmentManager.popBackStackImmediate()
		supportFragmentManager
			.beginTransaction()
			.replace(R.id.fragment_container, fragment)
			.commit()
	}

	open fun getLocationOverlay(): SheetNameLoader {
		locationOverlay ?: run {
			locationOverlay = SheetNameLoader()
			locationOverlay!!.startDownload(mapView)
		}
		return locationOverlay!!
	}

	fun isNavigating(): Boolean {
		return navigating
	}

	fun setNavigating(navigating: Boolean) {
		this.navigating = navigating
	}

	/**
	 * Same handling as the GPX branch in onCreate. Every track and waypoint is stored, the last
	 * track becomes current and opens in the editor, and the map is centered two seconds later on
	 * the first point of that track, or on the last waypoint when there are no tracks.
	 */
	private fun importKml(inputStream: InputStream) {
		val parser = GpsFileParser()
		val kml = parser.parseKml(inputStream)
		var lastTrack: Track? = null
		var lastImportedWaypoint: Waypoint? = null
		for (track in kml.tracks) {
			lastTrack = track
			calazoDAO.insertTrack(track)
		}
		for (waypoint in kml.waypoints) {
			calazoDAO.insertWaypoint(waypoint)
			lastImportedWaypoint = waypoint
		}
		lastTrack?.let {
			setCurrentTrack(it)
			showFragment(TrackEditFragment())
			if (currentTrack!!.trackpoints.size > 0) {
				Handler(Looper.getMainLooper()).postDelayed({
					mapView.center = currentTrack!!.trackpoints[0].coor
				}, 2000)
			}
		}
		if(lastImportedWaypoint != null && lastTrack == null) {
			reloadWaypoints()
			Handler(Looper.getMainLooper()).postDelayed({
				mapView.center = lastImportedWaypoint!!.coor
			}, 2000)
		}
		if(lastTrack != null || lastImportedWaypoint != null) {
			Toast.makeText(this, "${kml.tracks.size} tracks ${getString(R.string.tracksAnd)} ${kml.waypoints.size} waypoints ${getString(R.string.waypointsWerdenImportiert)}", Toast.LENGTH_LONG).show()
		}
	}

	// Copies waypoints and tracks from the old database once, then renames it
	open suspend fun migrateLegacyDataAsync(): Boolean {
		// The flag is set on both paths below, so the migration runs at most once per installation
		// whatever it finds.
		val migrationKey = getString(R.string.migrationDownloadDone)
		if(sharedPreferences.getBoolean(migrationKey, false)) return false
		val homeDirectory = StorageHelper.getStoragePath(this@MapActivity)
		val file = File("$homeDirectory/smma.db.png")
		// A file shorter than 30 bytes is handled like a missing one and takes the default-data
		// path.
		if (file.exists() && file.length() >= 30) {
			val db: SQLiteDatabase = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
			db.execSQL("PRAGMA foreign_keys=ON;")
			val cursor = db.rawQuery("SELECT x, y, imageName, name, _id, timestamp FROM waypoint ORDER BY name COLLATE NOCASE ASC", null)
			cursor?.let {
				it.moveToFirst()
				do {
					try {
						// Coordinates are stored as integers in the map's projection and converted
						// to WGS. Timestamps are seconds and become milliseconds, so 1600000000
						// turns into 1600000000000.
						val intX = it.getLong(it.getColumnIndex("x")).toInt()
						val intY = it.getLong(it.getColumnIndex("y")).toInt()
						val name = it.getString(it.getColumnIndex("name")) ?: ""
						val timestamp = it.getLong(it.getColumnIndex("timestamp")) * 1000
						val pt = CoordinateConverter.instance.toWgs(PointF(intX.toFloat(), intY.toFloat()), mapView.projection)
						val waypoint = Waypoint()
						waypoint.coor = pt
						waypoint.name = name
						waypoint.timestamp = timestamp
						calazoDAO.insertWaypoint(waypoint)
					} catch (e: Exception) {
						Log.e("bwma", "Exception while migrating waypoints: " + e.localizedMessage)
						e.printStackTrace()
					}
				} while (it.moveToNext())
				it.close()
				reloadWaypoints()
			}
			val trackCursor = db.rawQuery("SELECT * FROM track ORDER BY track.name COLLATE NOCASE ASC", null)
			trackCursor?.let {
				it.moveToFirst()
				do {
					try {
						val intTrackId = it.getInt(it.getColumnIndex("_id"))
						var trackName = it.getString(it.getColumnIndex("name"))
						var trackDescription = it.getString(it.getColumnIndex("description"))
						val lineColorAlpha = it.getInt(it.getColumnIndex("lineColorAlpha"))
						val lineColorRed = it.getInt(it.getColumnIndex("lineColorRed"))
						val lineColorGreen = it.getInt(it.getColumnIndex("lineColorGreen"))
						val lineColorBlue = it.getInt(it.getColumnIndex("lineColorBlue"))
						val lineSize = it.getInt(it.getColumnIndex("lineSize"))
						val track = Track()
						track.name =  trackName ?: "Imported Track"
						// The four stored channels, each 0–255, are packed into one ARGB color
						// int.
						track.color =  Color.argb(lineColorAlpha, lineColorRed, lineColorGreen, lineColorBlue)
						track.description = trackDescription ?: ""
						track.lineWidth = lineSize.toFloat()
						// Points are read in _id order, which keeps their order along the track.
						val pointCursor = db.rawQuery("SELECT _id, x, y, z, latitude, longitude, name, description, imageName, timestamp, accuracy, speed FROM trackCoors WHERE track_id=${intTrackId} ORDER BY _id ASC", null)
						pointCursor.moveToFirst()
						while(true) {
							try {
								val x = pointCursor.getInt(pointCursor.getColumnIndex("x"))
								val y = pointCursor.getInt(pointCursor.getColumnIndex("y"))
								val pointf = PointF(x.toFloat(), y.toFloat())
								val coor = CoordinateConverter.instance.toWgs(pointf, mapView.projection)
								val z = pointCursor.getFloat(pointCursor.getColumnIndex("z"))
								val timestamp = pointCursor.getLong(pointCursor.getColumnIndex("timestamp")) * 1000
								val accuracy = pointCursor.getFloat(pointCursor.getColumnIndex("accuracy"))
								val speed = pointCursor.getFloat(pointCursor.getColumnIndex("speed"))
								val trackPoint = TrackPoint(coor)
								// Zero elevation and zero timestamp are treated as absent, so the
								// TrackPoint defaults stay in place.
								if (z != 0f) trackPoint.elevation = z
								if (timestamp != 0L) trackPoint.timestamp = timestamp
								track.addTrackPoint(trackPoint)
								// The track is stored only after its last point is read. An
								// exception on any point breaks out of the loop, so that track is
								// not inserted.
								if(!pointCursor.moveToNext()) {
									pointCursor.close()
									calazoDAO.insertTrack(track)
									break
								}
							} catch (e: Exception) {
								Log.e("bwma", "Exception while migrating tracks: " + e.localizedMessage)
								e.printStackTrace()
								break
							}
						}
					} catch (e: Exception) {
						Log.e("bwma", "Exception while migrating tracks: " + e.localizedMessage)
						e.printStackTrace()
					}
				} while (it.moveToNext())
				it.close()
			}
			db.close()
			sharedPreferences.edit().putBoolean(migrationKey, true).apply()
			// After the rename the file no longer matches the path checked above.
			file.renameTo(File("$homeDirectory/smma_old.db.png"))
			return true
		}
		sharedPreferences.edit().putBoolean(migrationKey, true).apply()
		// Only an installation without the old file and without any track gets loadDefaultData;
		// the base implementation just logs.
		if(calazoDAO.allTracks.isEmpty()) loadDefaultData()
		return false
	}

	open fun onObjectTouched(touchedObject: Any) {
		when (touchedObject) {
			is PoiDetail -> {
				val f = PoiDetailFragment()
				f.poi = touchedObject
				showFragment(f)
			}
			is Waypoint -> {
				selectedWaypoint = touchedObject
				showFragment(WaypointEditFragment())
			}
			is Track -> {
				setCurrentTrack(touchedObject)
				showFragment(TrackEditFragment())
			}
			is MapActivity.TouchPointF -> {
				logError {
					"Tag: ${touchedObject.tag}, ${touchedObject.pointF.x}, ${touchedObject.pointF.y}"
				}
				// Touch points coming from the picker are passed on to handleTouch by their tag.
				handleTouch(touchedObject)
			}
			else -> {
				return
			}
		}
	}

	fun handleTouch(touchPointF: TouchPointF) {
		when (touchPointF.tag) {
			// Tag 1 replaces all goals with the touched point.
			1 -> {
				val goals = mutableListOf<PointF>()
				goals.add(touchPointF.pointF)
				mapView.goals = goals
				mapView.recompute()
			}
			// Tag 2 routes from the touched point through each goal in list order and concatenates
			// the legs: start S with goals [A, B] gives S→A followed by A→B. If any leg returns
			// null, the whole route is dropped and a message is shown instead.
			2 -> {
				var start = touchPointF.pointF
				val goals = mapView.goals!!
				var routeOut: MutableList<PointF>? = null
				for(goal in goals) {
					val routeFinder = RouteFinder(mapView)
					// Routing uses only the objects registered under "ch_trails.db"; if they are
					// not loaded, nothing happens beyond a log line.
					val objects = MapObjects.instances["ch_trails.db"]
					if(objects == null) {
						Log.e("bwma", "No MapObjects but routing?!")
						return
					}
					val routeIn = routeFinder.findRoute(start, goal, 0, objects)?.toMutableList()
					if(routeIn == null) {
						routeOut = null
						break
					}
					if(routeOut == null) routeOut = routeIn
					else {
						routeOut.addAll(routeIn)
					}
					start = goal
				}
				if(routeOut != null) {
					bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
					val time = System.currentTimeMillis()
					val track = Track()
					track.timestamp = time
					track.name = "Route ${CoordinateConverter.instance.formatTimestamp(Date(time))}"
					for(coor in routeOut) {
						// Every routed point gets elevation 0 and the same creation time.
						track.addTrackPoint(TrackPoint(0, false, coor, 0f, time))
					}
					calazoDAO.insertTrack(track)
					setCurrentTrack(track)
					mapView.recompute()
					showFragment(TrackEditFragment())
				} else {
					mapView.showMessageBarText("Keine Route gefunden", 2000L)
				}
			}
			// Tag 3 inserts the point at the front of the goals, so with [A] the route later runs
			// through the new point before A.
			3 -> {
				val goals = mapView.goals!!
				goals.add(0, touchPointF.pointF)
				mapView.goals = goals
				mapView.recompute()
			}
			4 -> {
				mapView.goals = null
				mapView.recompute()
			}
		}
	}

	fun startLocationTracking() {
		// Registers as a location delegate with true, unlike onStart, and starts the rotation
		// sensor. Without permission it requests it with code 111.
		if (hasLocationPermission()) {
			logDebug { "GOT PERMISSION" }
			LocationController.getInstance().addDelegate(this, true)
			registerSensor()
		}
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(
					arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
					navigationPermissionRequest,
				)
			}
		}
	}

	/**
	 * Clearing the heading and resetting rotation to 0 leaves the map north-up.
	 */
	fun stopLocationUpdates() {
		LocationController.companion.getInstance(this).removeDelegate(this)
		sensorManager.unregisterListener(this)
		mapView.heading = null
		mapView.mapBuffer.rotation = 0f
	}

	fun updateHeading() {
		mapView.heading = orientation[0]
		val h = mapView.heading
		if(trackingMode == TrackingMode.COMPASS && h != null) {
			// The target is the heading in degrees, negated so the map turns against the device.
			// Each event moves the rotation a third of the way toward it, the short way round:
			// from -179 toward 179 it turns by -2 degrees, not by 358.
			val current = mapView.mapBuffer.rotation
			val delta = ((-h / PI * 180).toFloat() - current) % 360f
			mapView.mapBuffer.rotation = lerp(current + (delta + 540f) % 360f - 180f, current, 0.33f)
		}
		mapView.invalidate()
	}

	/**
	 * Moves factor of the way from current to target. For example, target 90, current 0 and factor
	 * 0.33 give 29.7.
	 */
	open fun lerp(target: Float, current: Float, factor: Float): Float {
		return current + factor * (target - current)
	}

	fun registerSensor() {
		// Devices without a rotation-vector sensor register nothing, so the heading is never
		// updated and compass mode cannot rotate the map.
		val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
		if (rotationSensor != null) {
			sensorManager.registerListener(
				this,
				rotationSensor,
				SensorManager.SENSOR_DELAY_UI,
				SensorManager.SENSOR_DELAY_UI
			)
		}
	}

	/**
	 * Finds the nearest point on the current track and, within 200 of it, shows a summary for the
	 * point before it: index 5 gives summary index 4, and index 0 is clamped to 0. Farther away,
	 * or with no track or no nearest point, the message bar is hidden. An empty summary leaves the
	 * bar as it is.
	 */
	fun showNearbyTrackMessage(gotLocation: PointF) {
		val maxDistance = 200f
		var nearestPoint: TrackPoint? = currentTrack?.findNextTrackPoint(gotLocation)
		if(nearestPoint != null) {
			var nearestTrackPointIndex = nearestPoint.index -1
			if (nearestTrackPointIndex < 0) nearestTrackPointIndex = 0
			val distance = CoordinateConverter.instance.distanceBetween(nearestPoint.coor, gotLocation)
			// The negated comparison also passes when distance is NaN. The message shows for distances up
			// to and including 200.
			if (!(distance > maxDistance)) {
				val summary = currentTrack!!.formatSummary(nearestTrackPointIndex)
				if (summary != "") mapView.showMessageBarText(summary)
				return
			}
		}
		mapView.hideMessageBarOnRightThread()
	}

	/**
	 * Stores the track id, or -1 for null, so onCreate can restore the current track on the next
	 * launch.
	 */
	fun setCurrentTrack(track: Track?) {
		currentTrack = track
		val id = track?.id ?: -1
		sharedPreferences.edit().putInt(
			getString(R.string.key_currentTrackId),
			id
		).apply()
	}

	/**
	 * Removes each action's button and adds a new view for each selected one, so the row always
	 * shows the favorites in list order. The flag is saved under "isActionFavorite.<name>", for
	 * example "isActionFavorite.record", which setupActionButtons reads back.
	 */
	fun refreshActionButtons() {
		val buttonContainer = findViewById<LinearLayout>(R.id.action_buttons_container)
		for(a in actions) {
			val button = buttonContainer.findViewById<View>(a.viewID)
			buttonContainer.removeView(button)
			if (a.isSelected) {
				buttonContainer.addView(a.createView(this@MapActivity, buttonContainer))
				if (a.name == "record") updateRecordButton()
				if (a.name == "navi") updateNaviButtonTint()
			}
			sharedPreferences.edit().putBoolean("isActionFavorite."+a.name, a.isSelected).apply()
		}
	}

	open fun shareFile(file: File, subject: String) {
		FileSharer.shareFile(this, file, subject)
	}

	/**
	 * Declared in cycle order, OFF to LOCATION to COMPASS, as used by onLocateClicked.
	 */
	enum class TrackingMode {
		OFF,
		LOCATION,
		COMPASS,
	}

	/**
	 * A touched map point plus the picker action tag, 1 to 4, that handleTouch switches on.
	 */
	data class TouchPointF(val tag: Int, val pointF: PointF)

	open fun setupActionButtons() {
		actions.add(
			MapAction(
				"search",
				R.string.searchName,
				R.drawable.fancy_search,
				View.generateViewId(),
				onClick = {
					logSilent { "Action clicked: search" }
					showFragment(SearchNameFragment())
				}
			).apply {
				// Search is shown by default; every other action starts hidden until the user
				// selects it.
				isSelected = sharedPreferences.getBoolean("isActionFavorite."+name, true)
			},
		)
		actions.add(
			MapAction(
				"setpoi",
				R.string.action_setPoi,
				R.drawable.fancy_poi,
				View.generateViewId(),
				onClick = {
					logSilent { "Action clicked: setpoi" }
					val name  = nameObjects.findNearestPoiName(mapView.center)
					selectedWaypoint = Waypoint(-1, mapView.center, 0f, name, Date().time, "", 0, 0L)
					showFragment(WaypointEditFragment())
				}
			).apply {
				isSelected = sharedPreferences.getBoolean("isActionFavorite."+name, false)
			},
		)
		actions.add(
			MapAction(
				"measure",
				R.string.action_measure,
				R.drawable.fancy_measure,
				View.generateViewId(),
				onClick = {
					mapView.startMeasuring()
					val f = InfoFragment()
					f.mainText = getString(R.string.expl_measuring)
					f.subText = getString(R.string.expl_measuring2)
					showFragment(f)
				}
			).apply {
				isSelected = sharedPreferences.getBoolean("isActionFavorite."+name, false)
			},
		)
		actions.add(
			MapAction(
				"record",
				R.string.instant_record,
				R.drawable.fancy_record_start,
				View.generateViewId(),
				onClick = {
					val action = actions.lastOrNull { it.name == "record" }!!
					if(!action.isSelected) {
						// The record button is first made visible and rebuilt, so
						// updateRecordButton can find its view. A click then resumes a paused
						// recording, starts a new one, or opens the suspend dialog while
						// recording.
						action.isSelected = true
						refreshActionButtons()
					}
					if (isPaused()) resumeRecording()
					else if (!isRecordingNow()) startRecording()
					else showRecordDialog()
					logSilent { "Action clicked: record" }
				}
			).apply {
				isSelected = sharedPreferences.getBoolean("isActionFavorite."+name, false)
			},
		)
		actions.add(
			MapAction(
				"manualrecord",
				R.string.action_manualrecord,
				R.drawable.fancy_edit,
				View.generateViewId(),
				onClick = {
					setCurrentTrack(null)
					mapView.startEditingNewTrack()
					mapView.recompute()
					val f = InfoFragment()
					f.mainText = getString(R.string.action_manualrecord)
					f.subText = getString(R.string.trackhelp)
					showFragment(f)
				}
			).apply {
				isSelected = sharedPreferences.getBoolean("isActionFavorite."+name, false)
			},
		)

		actions.add(
			MapAction(
				"information",
				R.string.action_toggle_information,
				R.drawable.fancy_info,
				View.generateViewId(),
				onClick = {
					logSilent { "Action clicked: information" }
					showFragment(CenterInfoFragment())
				}
			).apply {
				isSelected = sharedPreferences.getBoolean("isActionFavorite."+name, false)
			},
		)
		actions.add(
			MapAction(
				"navi",
				R.string.navi,
				R.drawable.fancy_navi,
				View.generateViewId(),
				onClick = {
					logSilent { "Action clicked: navi" }
					val action = actions.lastOrNull { it.name == "navi" }!!
					if(!action.isSelected) {
						// Navigation toggles only when a current track exists, and it switches
						// follow mode along with it: on gives LOCATION, off gives OFF. Without a
						// track the flag is forced off.
						action.isSelected = true
						refreshActionButtons()
					}
					if(currentTrack != null) {
						navigating = !navigating
						trackingMode = if(navigating) TrackingMode.LOCATION else TrackingMode.OFF
						updateLocationButtonIcon()
						applyTrackingMode()
					}
					else {
						navigating = false
					}
					updateNaviButtonTint()
				}
			).apply {
				isSelected = sharedPreferences.getBoolean("isActionFavorite."+name, false)
			},
		)
	}

	fun applyTrackingMode() {
		when (trackingMode) {
			TrackingMode.LOCATION -> startLocationTracking()
			// Compass mode needs no action here, because updateHeading reads trackingMode on every
			// sensor event.
			TrackingMode.COMPASS -> {}
			TrackingMode.OFF -> stopLocationUpdates()
		}
	}

	open fun loadDefaultData() {
		logSilent { "Default-data allgemein" }
	}
}
