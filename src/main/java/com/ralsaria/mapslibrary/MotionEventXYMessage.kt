/*
 * Invoked to produce a log line giving a MotionEvent's x and y.
 */
package com.ralsaria.mapslibrary

import android.view.MotionEvent

internal class MotionEventXYMessage(val event: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "Ex = ${event.x} Ey = ${event.y}"
        }
    }
