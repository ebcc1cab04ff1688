/*
 * Stateless singleton returning the fixed recompute movement-ended log text.
 */
package com.ralsaria.mapslibrary

internal object RecomputeMovementEndedMessage : () -> String {
    override fun invoke(): String {
        return "Recompute: Movement has ended - Is redrawing - set again to true"
    }
}
