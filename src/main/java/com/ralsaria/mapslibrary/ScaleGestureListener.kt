/*
 * Turns pinch gestures into map zoom. onScaleBegin records the start time; onScale multiplies the
 * view's zoomScale by the gesture factor, clamps it, applies it to the map buffer and notifies the
 * delegate; onScaleEnd zooms out if the gesture ended within 100 ms.
 */
package com.ralsaria.mapslibrary

import android.view.ScaleGestureDetector

import app.map.logDebug
import app.map.logVerbose

class ScaleGestureListener internal constructor(private val mapView: MapView) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {
    private var lastScaleTime: Long = 0
    override fun onScale(det: ScaleGestureDetector): Boolean {
        logVerbose(this@ScaleGestureListener, OnScaleMessage)
        // Events in the first 100 ms after onScaleBegin are ignored.
        if (System.currentTimeMillis() - lastScaleTime < 100) {
            return true
        }
        mapView.zoomScale *= det.scaleFactor
        // The floor is 0.6 at mapScale 1000000 and 0.5 otherwise, so a zoomScale of 0.5 becomes
        // 0.6 there.
        val minScale = if (mapView.level.mapScale == 1000000) 1.2f / 2 else 1.0f / 2
        // Keep the zoom scale between the level's minimum and 4
        mapView.zoomScale = minScale.coerceAtLeast(mapView.zoomScale.coerceAtMost(4f))
        mapView.mapBuffer.scaleX = mapView.zoomScale
        mapView.mapBuffer.scaleY = mapView.zoomScale
        mapView.scaleBar.showScale()
        mapView.mapBuffer.invalidate()
        mapView.delegate.onScaleChanged(null, det.scaleFactor)

        return true
    }

    override fun onScaleBegin(det: ScaleGestureDetector): Boolean {
        logDebug(this, ScaleBeginMessage)
        lastScaleTime = System.currentTimeMillis()
        return super.onScaleBegin(det)
    }

    override fun onScaleEnd(det: ScaleGestureDetector) {
        if (System.currentTimeMillis() - lastScaleTime < 100) {
            mapView.zoomOut()
        }
        super.onScaleEnd(det)
    }
}
