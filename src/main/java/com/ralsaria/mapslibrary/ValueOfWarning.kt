/*
 * Same toString-based text as ValueOfMessage, for a PointObjectFull value.
 */
package com.ralsaria.mapslibrary

import app.map.PointObjectFull

internal class ValueOfWarning(val value: PointObjectFull) : () -> String {
    override fun invoke(): String {
        return value.toString()
    }
}
