// Stand-in for TIM's JWT holder: reads the (unverified) claims of header.payload.signature.
package com.obnefen.timandroid.helpers

import org.json.JSONObject
import java.util.Base64

class JWT(val token: String, userId: String? = null) {
    private val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }.getOrNull()
    val userId: String? = userId ?: claims?.optString("sub", null)
    private val expire = claims?.optLong("exp", Long.MAX_VALUE) ?: Long.MAX_VALUE
    val isExpired get() = expire <= System.currentTimeMillis() / 1000
}
