// Stand-in for TIM's configuration; the authorize endpoint follows Keycloak's layout under the given base URL and realm.
package com.obnefen.timandroid.models

import android.net.Uri
import java.net.URL

class TIMConfiguration(
    timBaseUrl: URL,
    realm: String,
    clientId: String,
    redirectUri: Uri,
    scopes: List<String>,
    acrValuesSupported: List<String> = emptyList()
) {
    val oidcConfig = TIMOpenIdConnectConfiguration(
        Uri.parse("$timBaseUrl/auth/realms/$realm/protocol/openid-connect/auth"),
        clientId, redirectUri, scopes, acrValuesSupported
    )
}

class TIMOpenIdConnectConfiguration(
    val authorizationUri: Uri,
    val clientId: String,
    val redirectUri: Uri,
    val scopes: List<String>,
    val acrValues: List<String>
)
