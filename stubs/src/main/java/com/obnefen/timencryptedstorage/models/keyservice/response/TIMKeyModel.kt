// Stand-in for TIM encrypted storage's key service answer.
package com.obnefen.timencryptedstorage.models.keyservice.response

data class TIMKeyModel(val keyId: String, val keyValue: String, val longSecret: String)
