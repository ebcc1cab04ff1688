/*
 * Stateless singleton returning the fixed map-buffer-redraw recompute log text.
 */
package com.ralsaria.mapslibrary

internal object RedrawMapBufferMessage : () -> String {
    override fun invoke(): String {
        return "Recompute: Redraw map buffer"
    }
}
