/*
 * Holds one text in four languages as a serializable record.
 */
package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
@Serializable
data class Translation(
    var de: String,
    var en: String,
    var it: String,
    var fr: String,
)
