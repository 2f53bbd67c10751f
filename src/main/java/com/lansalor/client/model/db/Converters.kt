/*
 * Room type converters that turn Metadata into JSON text and back with Gson.
 */
package com.lansalor.client.model.db

import androidx.room.TypeConverter
import com.google.gson.GsonBuilder

class Converters {
    @TypeConverter
    fun fromString(json: String?): Metadata {
        val gson = GsonBuilder().create()
        // A new Gson is built per call; for null or empty input Gson returns null, and the
        // non-null cast then throws.
        return gson.fromJson(json, Metadata::class.java) as Metadata
    }

    @TypeConverter
    fun metadataToString(value: Metadata?): String {
        val gson = GsonBuilder().create()
        return gson.toJson(value)
    }
}
