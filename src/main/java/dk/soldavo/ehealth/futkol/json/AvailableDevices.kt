/*
 * Builds a JSON message carrying the name and requestId, with an empty array as payload.
 */
package dk.soldavo.ehealth.futkol.json

import org.json.JSONArray
import org.json.JSONObject

data class AvailableDevices(
    val name: String,
    val requestId: String
) {
    fun toJson() = JSONObject().apply {
        put("name", name)
        put("requestId", requestId)
        put("payload", JSONArray())
    }
}
