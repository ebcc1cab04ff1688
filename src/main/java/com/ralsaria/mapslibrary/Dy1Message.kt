/*
 * Invoked to produce a log line labelling a Float as Dy1.
 */
package com.ralsaria.mapslibrary

internal class Dy1Message(val value: Float) : () -> String {
    override fun invoke(): String {
        return "Dy1: $value"
    }
}
