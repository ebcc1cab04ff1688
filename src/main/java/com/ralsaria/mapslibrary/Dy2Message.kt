/*
 * Invoked to produce a log line labelling a Float as Dy2.
 */
package com.ralsaria.mapslibrary

internal class Dy2Message(val value: Float) : () -> String {
    override fun invoke(): String {
        return "Dy2: $value"
    }
}
