/*
 * Fetches and creates encryption keys for the TIM key service by POSTing small JSON objects to
 * three endpoints under baseUrl, each running as a Deferred in serviceScope. All three public
 * methods go through requestAsync, which builds the body, sends it and turns the response into a
 * TIMKeyModel or a TIMKeyServiceError. Only createKey sends a bearer access token from TIM.auth,
 * and its response is read as a key model directly, while the two lookup endpoints return a status
 * field that handleSuccess maps to an error or a key.
 */
package dk.soldavo.ehealth.futkol.keyService

import android.util.Log
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.obnefen.timandroid.TIM
import com.obnefen.timencryptedstorage.keyservice.TIMKeyService
import com.obnefen.timencryptedstorage.models.TIMResult
import com.obnefen.timencryptedstorage.models.errors.TIMKeyServiceError
import com.obnefen.timencryptedstorage.models.keyservice.response.TIMKeyModel
import com.obnefen.timencryptedstorage.models.toTIMFailure
import com.obnefen.timencryptedstorage.models.toTIMSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.json.JSONException
import org.json.JSONObject

class FUTKeyService(
    val serviceScope: CoroutineScope,
    private val baseUrl: String,
    val clientName: String,
    val deviceName: String
) : TIMKeyService {
    enum class FUTKeyStatus {
        OK,
        KeyNotFound,
        WrongSecret,
        KeyIsLocked
    }

    override fun createKey(
        scope: CoroutineScope,
        secret: String
    ): Deferred<TIMResult<TIMKeyModel, TIMKeyServiceError>> {
        val endpoint = "$baseUrl/createKey"
        // Passing true makes requestAsync attach the access token and makes handleSuccess skip the
        // status check.
        return requestAsync(
            mapOf(
                "clientName" to clientName,
                "deviceName" to deviceName,
                "secret" to secret
            ), endpoint, true
        )
    }

    override fun getKeyViaLongSecret(
        scope: CoroutineScope,
        longSecret: String,
        keyId: String
    ): Deferred<TIMResult<TIMKeyModel, TIMKeyServiceError>> {
        val endpoint = "$baseUrl/longKey"
        return requestAsync(
            mapOf(
                "keyId" to keyId,
                "longSecret" to longSecret
            ), endpoint
        )
    }

    override fun getKeyViaSecret(
        scope: CoroutineScope,
        secret: String,
        keyId: String
    ): Deferred<TIMResult<TIMKeyModel, TIMKeyServiceError>> {
        val endpoint = "$baseUrl/key"
        return requestAsync(
            mapOf(
                "keyId" to keyId,
                "secret" to secret
            ), endpoint
        )
    }

    /**
     * Fuel's responseString is a blocking call, run here inside the async block on serviceScope,
     * and only its Result (the third element) is inspected.
     */
    private fun requestAsync(offer: Map<String, String>,
                             endpoint: String,
                             shouldAuthenticate: Boolean = false):
            Deferred<TIMResult<TIMKeyModel, TIMKeyServiceError>> {
        return serviceScope.async {
            var headers = mutableMapOf<String, String>()
            if (shouldAuthenticate) {
                val token = TIM.auth.accessToken(serviceScope).await()
                // Only createKey authenticates, so a token failure is reported as
                // UnableToCreateKey and no request is sent.
                if (token is TIMResult.Failure)
                    return@async TIMKeyServiceError.UnableToCreateKey().toTIMFailure()

                (token as? TIMResult.Success)?.value?.let { headers = mutableMapOf("Authorization" to "Bearer ${it.token}") }
            }
            // Each pair is JSON-quoted so quotes or backslashes in secrets stay valid JSON, e.g.
            // keyId k1 and secret s give { "keyId" : "k1","secret" : "s" }, in the map's insertion
            // order.
            val keyVals = offer.keys.map { key -> "${JSONObject.quote(key)} : ${JSONObject.quote(offer[key])}" }
            val result = endpoint.httpPost()
                .jsonBody("{ ${keyVals.joinToString(",")} }")
                .header(headers)
                .responseString().third

            when (result) {
                is Result.Success -> handleSuccess(
                    JSONObject(result.value),
                    shouldAuthenticate
                )
                is Result.Failure -> TIMKeyServiceError.Unknown(result.error).toTIMFailure()
            }
        }
    }

     /**
      * When shouldAuthenticate is true the body is not checked for a status; otherwise a missing
      * status becomes UnableToDecode before any key fields are read.
      */
     internal fun handleSuccess(json: JSONObject, shouldAuthenticate:Boolean = false): TIMResult<TIMKeyModel, TIMKeyServiceError> {
        if (shouldAuthenticate)
            return buildKeyModel(json)

        val statusString = try {
            json.getString("status")
        } catch (e: JSONException) {
            return TIMKeyServiceError.UnableToDecode(e).toTIMFailure()
        }

        // Unknown statuses are treated as a missing key
        return when (statusString) {
            "KeyNotFound" -> TIMKeyServiceError.KeyMissing().toTIMFailure()
            "WrongSecret" -> TIMKeyServiceError.BadPassword().toTIMFailure()
            "KeyIsLocked" -> TIMKeyServiceError.KeyLocked().toTIMFailure()
            "OK" -> buildKeyModel(json)
            else -> TIMKeyServiceError.KeyMissing().toTIMFailure()
        }
    }

    /**
     * A missing longSecret is logged and replaced rather than failing, but getString throws
     * JSONException here if keyId or keyValue is absent, and nothing in this method catches it.
     */
    private fun buildKeyModel(json: JSONObject): TIMResult<TIMKeyModel, TIMKeyServiceError> {
        val longSecret = try {
            json.getString("longSecret")
        } catch (e : JSONException) {
            Log.e("FUTKeyService", "Error getting secret from json", e)
            ""
        }
        val keyId       = json.getString("keyId")
        val keyValue    = json.getString("keyValue")

        return TIMKeyModel(keyId, keyValue, longSecret).toTIMSuccess()
    }
}
