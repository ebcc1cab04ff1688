/*
 * Invoked to produce a log line naming a confirmed single-tap MotionEvent object.
 */
package com.ralsaria.mapslibrary

import android.view.MotionEvent

internal class SingleTapConfirmedMessage(val event: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onSingleTapConfirmed: $event"
        }
    }
