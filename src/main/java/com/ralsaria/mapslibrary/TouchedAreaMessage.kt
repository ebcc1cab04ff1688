/*
 * Log line naming a touched PointObject's type name and id, built when invoked.
 */
package com.ralsaria.mapslibrary

import app.map.PointObject

internal class TouchedAreaMessage(val poi: PointObject) : () -> String {
        override fun invoke(): String {
            return "Touched: ${poi.pointType.name} - ID: ${poi.id}"
        }
}
