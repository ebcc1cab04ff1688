/*
 * Stateless singleton returning the scale-begin log text for ScaleGestureListener.
 */
package com.ralsaria.mapslibrary

internal object ScaleBeginMessage : () -> String {
    override fun invoke(): String {
        return "Scale begin"
    }
}
