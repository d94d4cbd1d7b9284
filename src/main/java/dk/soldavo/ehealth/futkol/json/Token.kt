/*
 * Builds a JSON message named "token" whose payload is the bare token string, not an object.
 */
package dk.soldavo.ehealth.futkol.json

import org.json.JSONObject

data class Token(
    val requestId: String,
    val token: String
) {
    fun toJson() = JSONObject().apply {
        put("name", "token")
        put("requestId", requestId)
        put("payload", token)
    }
}
