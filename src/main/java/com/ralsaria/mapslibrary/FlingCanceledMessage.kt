/*
 * Stateless singleton whose invocation returns the fixed canceled-fling log text.
 */
package com.ralsaria.mapslibrary

internal object FlingCanceledMessage : () -> String {
    override fun invoke(): String {
        return "Fling: canceled"
    }
}
