/*
 * Configures a kotlinx JsonBuilder to skip unknown keys while keeping strict parsing; can be
 * passed directly as the Json builder lambda.
 */
package com.ralsaria.mapslibrary

import kotlinx.serialization.json.JsonBuilder

internal object JsonConfigurer : (JsonBuilder) -> Unit {
    fun configure(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = false
    }

    override fun invoke(builder: JsonBuilder) {
        configure(builder)
    }
}
