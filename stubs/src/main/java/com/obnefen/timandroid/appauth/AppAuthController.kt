// Stand-in for TIM's OpenID Connect sign-in service: issues unsigned JWTs instead of talking to a provider.
package com.obnefen.timandroid.appauth

import android.content.Context
import android.content.Intent
import com.obnefen.timandroid.helpers.JWT
import com.obnefen.timandroid.models.TIMOpenIdConnectConfiguration
import org.json.JSONObject
import java.util.Base64

interface OpenIDConnectController {
    fun loginIntent(): Intent
    /** The refresh token for the user the sign-in result names, or null if it names none. */
    fun refreshToken(data: Intent): JWT?
    fun accessToken(refreshToken: JWT): JWT
}

class AppAuthController(
    private val config: TIMOpenIdConnectConfiguration,
    context: Context
) : OpenIDConnectController {
    override fun loginIntent() = Intent(
        Intent.ACTION_VIEW, config.authorizationUri.buildUpon()
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("redirect_uri", config.redirectUri.toString())
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", config.scopes.joinToString(" "))
            .appendQueryParameter("acr_values", config.acrValues.joinToString(" "))
            .build()
    )

    // The sign-in result's data is the redirect uri with the user id as query parameter `sub`.
    override fun refreshToken(data: Intent) = data.data?.getQueryParameter("sub")?.let { unsignedJwt(it, null) }

    override fun accessToken(refreshToken: JWT) = unsignedJwt(refreshToken.userId, ACCESS_TOKEN_SECONDS)

    private fun unsignedJwt(sub: String?, expiresIn: Long?): JWT {
        val claims = JSONObject().put("sub", sub)
        if (expiresIn != null) claims.put("exp", System.currentTimeMillis() / 1000 + expiresIn)
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return JWT(b64.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray()) + ".")
    }

    private companion object {
        const val ACCESS_TOKEN_SECONDS = 300L
    }
}
