/*
 * Keeps one shared instance that binds to LocationUpdatesService, listens for its local location
 * broadcasts and forwards each accepted location to passive listeners first and then to active
 * ones. Active listeners drive the updates: the first addListener registers the receiver and asks
 * the service for updates, and removing the last one stops both. Before the first addListener,
 * getInstance(Activity) must have set the context and bindToService must have connected, because
 * startLocationUpdates uses both context and service.
 */
package com.ralsaria.smma.core.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import app.map3d.MapController;
import com.ralsaria.mapslibrary.LocationUpdatesService;

import app.util.LocationCallback;

import java.util.ArrayList;

/**
 * LocationManager: Interface to the location listeners ...
 */
public class LocationManager {
	/**
	 * Created lazily on the first getInstance call and then shared by every caller.
	 */
	private static LocationManager instance = null;
	/**
	 * Most recent accepted location, or the value from setInitialLocation if none has arrived yet.
	 */
	private Location lastLocation;
	private Context context;
	/**
	 * Passed to the service only when updates start, so a later addListener with a different value
	 * has no effect while updates already run.
	 */
	boolean foregroundOnly = false;
	/**
	 * Stops enableUpdates and disableUpdates from registering or unregistering the receiver twice.
	 */
	public boolean started = false;

	// A reference to the service used to get location updates.
	private LocationUpdatesService service = null;

	// Tracks the bound state of the service.
	private boolean bound = false;

	// Monitors the state of the connection to the service.
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LocationUpdatesService.LocalBinder localBinder = (LocationUpdatesService.LocalBinder) binder;
			// Stays null until the asynchronous bind completes, so startLocationUpdates must not
			// run before this.
			service = localBinder.getService();
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			bound = false;
		}
	};

	private ArrayList<LocationCallback> listeners = new ArrayList<LocationCallback>();
	/**
	 * Passive listeners get every location but never start or stop updates.
	 */
	private ArrayList<LocationCallback> passiveListeners = new ArrayList<LocationCallback>();

	private LocationManager() {
	}

	public static LocationManager getInstance() {
		if (instance == null)
			instance = new LocationManager();
		return instance;
	}

	/**
	 * Each call replaces the context that is later used for broadcast registration.
	 */
	public static LocationManager getInstance(Activity c) {
		LocationManager inst = getInstance();
		inst.context = c;
		instance = inst;
		return instance;
	}

	private void enableUpdates() {
		if (started)
			return;
		startLocationUpdates();
		started = true;
	}

	private void disableUpdates() {
		if (!started)
			return;

		stopLocationUpdates();

		for (int i = 0; i < listeners.size(); i++) {
			LocationCallback l = listeners.get(i);
			l.onLocationModeChanged(MapController.LocationMode.allOff);
		}
		started = false;
	}

	public Location getLocation() {
		return lastLocation;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public void bindToService(Context context) {
		context.bindService(new Intent(context, LocationUpdatesService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * After onServiceDisconnected has cleared bound, this does nothing.
	 */
	public void unbindFromService(Context context) {
		if (bound) {
			context.unbindService(serviceConnection);
			bound = false;
		}
	}

	/**
	 * Brodcast receiver. In case of changes of location, it informs all the
	 * listeners.
	 */
	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra key must match the one the service puts into its broadcast, or every
			// location is dropped.
			Location location = intent.getParcelableExtra(
					"com.example.mapslibrary.locationupdatesforegroundservice.location");
			if (location != null) {
				dispatchLocation(location);
			}
		}
	}

	public void dispatchLocation(Location loc) {
		Log.v("smma", "Location changed!");

		// Uses the absolute difference, so a fix is dropped whether it is newer or older; with a
		// last time of 10000 ms, 10300 is ignored and 10600 is accepted.
		if (lastLocation != null && Math.abs(lastLocation.getTime() - loc.getTime()) < 500) {
			Log.v("smma", "Getting Location with same time ... ignoring");
			return;
		}

		lastLocation = loc;

		for (int i = 0; i < this.passiveListeners.size(); i++) {
			LocationCallback l = this.passiveListeners.get(i);
			l.onLocation(lastLocation);
		}
		for (int i = 0; i < this.listeners.size(); i++) {
			LocationCallback l = this.listeners.get(i);
			l.onLocation(lastLocation);
		}
	}

	// a new location listener is added, the foregroundOnly flag is set and the
	// location updates are started if needed. Removing the last listener
	// stops the updates again.
	public void addListener(LocationCallback l, boolean foregroundOnly) {
		// A duplicate is not added again, but its foregroundOnly value still overwrites the field.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
		this.foregroundOnly = foregroundOnly;
		this.enableUpdates();
	}

	public void setInitialLocation(Location loc) {
		if (this.lastLocation == null)
			this.lastLocation = loc;
	}

	public void addPassiveListener(LocationCallback l) {
		if (!passiveListeners.contains(l)) {
			passiveListeners.add(l);
		}
	}

	public void removeListener(LocationCallback l) {
		// Removing an unknown listener still stops updates if the list is then empty.
		listeners.remove(l);
		if (listeners.size() == 0)
			disableUpdates();
	}

	private LocationReceiver receiver = new LocationReceiver();

	/**
	 * Subscribes listening to broadcasts for location updates.
	 */
	protected void startLocationUpdates() {
		Log.v("smma", "Location updates started");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				new IntentFilter("com.example.mapslibrary.locationupdatesforegroundservice.broadcast"));
		service.requestLocationUpdates(foregroundOnly);
	}

	/**
	 * Removes location updates and unsubscribes from the location broadcasts.
	 */
	protected void stopLocationUpdates() {
		service.removeLocationUpdates();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		Log.v("smma", "Location updates stopped");
	}

}
