/*
 * Invoked to produce a log line naming a long-press MotionEvent object.
 */
package com.ralsaria.mapslibrary

import android.view.MotionEvent

internal class LongPressMessage(val event: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onLongPress: $event"
        }
    }
