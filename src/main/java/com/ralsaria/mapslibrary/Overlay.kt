/*
 * Serializable overlay layer description; @Keep stops code shrinking from removing or renaming it.
 */
package com.ralsaria.mapslibrary

import androidx.annotation.Keep

import kotlinx.serialization.Serializable

@Keep
@Serializable
data class Overlay(var layerName: String, var time:String, var alpha: Float, var names: Translation, var updateURL: String) {

}
