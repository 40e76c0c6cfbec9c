/*
 * Reads typed values from an optional JSON object, falling back to a default.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object JsonUtil {
    // A missing key, or a value that is no JSON boolean, gives the default.
    fun getBoolean(json: JsonObject?, key: String, default: Boolean): Boolean {
        val value = json?.get(key) as? JsonPrimitive ?: return default
        // A quoted "true" is a string and gives the default. Numbers and null also give the
        // default.
        return if (value.isString) default else value.booleanOrNull ?: default
    }
}
