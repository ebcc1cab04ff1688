/*
 * TimerTask that hides the map view's message bar when its Timer fires.
 */
package com.ralsaria.mapslibrary

import java.util.TimerTask

class HideMessageBarTask internal constructor(private val mapView: MapView) : TimerTask() {
    override fun run() {
        mapView.hideMessageBar()
    }

}
