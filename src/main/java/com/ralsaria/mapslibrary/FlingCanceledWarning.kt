/*
 * Stateless singleton returning the same canceled-fling text as FlingCanceledMessage.
 */
package com.ralsaria.mapslibrary

internal object FlingCanceledWarning : () -> String {
    override fun invoke(): String {
        return "Fling: canceled"
    }
}
