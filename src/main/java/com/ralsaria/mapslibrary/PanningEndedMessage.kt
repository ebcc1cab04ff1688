/*
 * Stateless singleton whose invocation returns the fixed panning-ended log text.
 */
package com.ralsaria.mapslibrary

internal object PanningEndedMessage : () -> String {
    override fun invoke(): String {
        return "Panning ended"
    }
}
