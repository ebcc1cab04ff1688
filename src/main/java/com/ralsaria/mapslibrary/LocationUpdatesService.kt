package com.ralsaria.mapslibrary

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Bound service that asks the platform LocationManager for GPS fixes and sends each fix as a local
 * broadcast, which LocationController receives. With foreground the service is also started, so
 * updates go on while no screen is bound. The pending intent reopens the screen that bound it.
 */
class LocationUpdatesService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): LocationUpdatesService = this@LocationUpdatesService
    }

    private val binder = LocalBinder()
    var pendingIntent: PendingIntent? = null

    private val listener = LocationListener { location ->
        val intent = Intent("com.example.mapslibrary.locationupdatesforegroundservice.broadcast")
        intent.putExtra("com.example.mapslibrary.locationupdatesforegroundservice.location", location)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onBind(intent: Intent): IBinder = binder

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(foreground: Boolean) {
        if (foreground) startService(Intent(this, LocationUpdatesService::class.java))
        (getSystemService(LOCATION_SERVICE) as LocationManager)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
    }

    fun removeLocationUpdates() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        stopSelf()
    }
}
