/*
 * Builds a JSON message whose payload pairs the instance's font scale and locale with fixed
 * version and build values and two endpoint addresses.
 */
package dk.soldavo.ehealth.futkol.json

import dk.soldavo.ehealth.futkol.KOLApplication
import org.json.JSONObject

data class DeviceConfiguration(
    val name: String,
    val requestId: String,
    val fontScale: Float,
    val locale: String
) {
    fun toJson() = JSONObject().apply {
        put("name", name)
        put("requestId", requestId)
        put("payload", JSONObject().apply {
            // Read from KOLApplication on each toJson call, not stored in the data class.
            put("apiUrl", KOLApplication.getBffUrl())
            put("fontScale", fontScale)
            put("version", "1.22.0")
            put("buildNumber", 3512)
            put("locale", locale)
            put("featureFlagUrl", "https://app-config.example")
        })
    }
}
