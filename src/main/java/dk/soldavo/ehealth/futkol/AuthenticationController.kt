package dk.soldavo.ehealth.futkol

import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.obnefen.timandroid.TIM
import com.obnefen.timandroid.helpers.JWT
import com.obnefen.timencryptedstorage.models.TIMResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Access tokens bound to an episode of care. The BFF issues them for the signed-in user, and they
 * are kept until logout.
 */
object AuthenticationController {
    private val tokenMap = ConcurrentHashMap<String, JWT>()

    fun logoutAndClearTokenMap() {
        tokenMap.clear()
        TIM.auth.logout()
    }

    /**
     * The token's text is the BFF's JSON answer, which carries "access_token"; its user is the
     * signed-in user. Throws when no one is signed in or the BFF refuses.
     */
    suspend fun jwt(episodeOfCareId: String): JWT = tokenMap[episodeOfCareId] ?: coroutineScope {
        val accessToken = when (val result = TIM.auth.accessToken(this).await()) {
            is TIMResult.Success -> result.value
            is TIMResult.Failure -> throw IllegalStateException("No access token: ${result.error}")
        }
        val answer = withContext(Dispatchers.IO) {
            "${KOLApplication.getBffUrl()}/token".httpPost()
                .jsonBody(JSONObject().put("episodeOfCareId", episodeOfCareId).toString())
                .header("Authorization", "Bearer ${accessToken.token}")
                .responseString().third.get()
        }
        JWT(answer, accessToken.userId).also { tokenMap[episodeOfCareId] = it }
    }
}
