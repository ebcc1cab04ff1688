/*
 * Invoked to produce a log line naming a double-tap MotionEvent object.
 */
package com.ralsaria.mapslibrary

import android.view.MotionEvent

internal class DoubleTapMessage(val event: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onDoubleTap: $event"
        }
    }
