/*
 * Picks the concrete geometry class from the JSON type field when reading, and serializes each
 * value with its runtime class when writing, so the subclass fields are written and not just those
 * of the interface.
 */
package com.lansalor.client

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Reads a geometry as the class its "type" names, and writes it back with its own fields.
 */
class RecordingRulesGeometryAdapter : JsonDeserializer<RecordingRulesGeometry>, JsonSerializer<RecordingRulesGeometry> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): RecordingRulesGeometry {
        // A missing type field gives null and, like any type other than Polygon or MultiPolygon,
        // ends in a JsonParseException.
        return when (val type = json.asJsonObject.get("type")?.asString) {
            "Polygon" -> context.deserialize(json, RecordingRulesGeometryPoly::class.java)
            "MultiPolygon" -> context.deserialize(json, RecordingRulesGeometryMultiPoly::class.java)
            else -> throw JsonParseException("Unsupported geometry type $type")
        }
    }

    override fun serialize(src: RecordingRulesGeometry, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return context.serialize(src, src.javaClass)
    }
}
