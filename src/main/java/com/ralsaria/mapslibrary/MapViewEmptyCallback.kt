/*
 * MapHolder listener overriding nothing, so the interface's own default bodies run.
 */
package com.ralsaria.mapslibrary

import app.map.MapHolder

class MapViewEmptyCallback internal constructor(mapView: MapView) : MapHolder.MapHolderListener {
}
