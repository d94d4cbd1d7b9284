/*
 * Builds a JSON message named "tokenWithEpisodeOfCare" whose payload is the access token as a
 * plain string.
 */
package dk.soldavo.ehealth.futkol.json

import org.json.JSONObject

data class TokenWithEpisodeOfCare(
    val requestId: String,
    val accessToken: String
) {
    fun toJson() = JSONObject().apply {
        put("name", "tokenWithEpisodeOfCare")
        put("requestId", requestId)
        put("payload", accessToken)
    }
}
