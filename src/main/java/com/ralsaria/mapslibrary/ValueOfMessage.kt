/*
 * Invoked to produce a log line from a PointObjectFull's toString output.
 */
package com.ralsaria.mapslibrary

import app.map.PointObjectFull

internal class ValueOfMessage(val value: PointObjectFull) : () -> String {
    override fun invoke(): String {
        return value.toString()
    }
}
