/*
 * Invoked to produce a log line labelling a Float as Dx2.
 */
package com.ralsaria.mapslibrary

internal class Dx2Message(val value: Float) : () -> String {
    override fun invoke(): String {
        return "Dx2: $value"
    }
}
