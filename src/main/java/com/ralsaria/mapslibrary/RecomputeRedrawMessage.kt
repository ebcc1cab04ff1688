/*
 * Stateless singleton returning the fixed recompute draw-again log text.
 */
package com.ralsaria.mapslibrary

internal object RecomputeRedrawMessage : () -> String {
    override fun invoke(): String {
        return "Recompute: Draw again... "
    }
}
