/*
 * Invoked to produce a log line labelling a Float as Dx1.
 */
package com.ralsaria.mapslibrary

internal class Dx1Message(val value: Float) : () -> String {
    override fun invoke(): String {
        return "Dx1: $value"
    }
}
