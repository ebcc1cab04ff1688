/*
 * Stateless singleton returning the fixed up-detected log text.
 */
package com.ralsaria.mapslibrary

internal object UpDetectedMessage : () -> String {
    override fun invoke(): String {
        return "Up detected"
    }
}
