// Stand-in for TIM's OpenID scope names.
package com.obnefen.timandroid.models.openid

fun getOIDScopeOpenID() = "openid"
fun getOIDScopeProfile() = "profile"
