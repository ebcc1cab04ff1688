/*
 * Stateless singleton returning the fixed recomputing log text.
 */
package com.ralsaria.mapslibrary

internal object RecomputingMessage : () -> String {
    override fun invoke(): String {
        return "Recompute: Recomputing"
    }
}
