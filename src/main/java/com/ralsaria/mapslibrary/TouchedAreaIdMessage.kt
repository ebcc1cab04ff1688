/*
 * Invoked to produce a log line with the id of a touched AreaObject.
 */
package com.ralsaria.mapslibrary

import app.map.AreaObject

internal class TouchedAreaIdMessage(val area: AreaObject): () -> String {
        override fun invoke(): String {
            return "Touched Area with id: ${area.id}"
        }
    }
