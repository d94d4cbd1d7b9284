// Stand-in for TIM encrypted storage's key service contract (the app implements it).
package com.obnefen.timencryptedstorage.keyservice

import com.obnefen.timencryptedstorage.models.TIMResult
import com.obnefen.timencryptedstorage.models.errors.TIMKeyServiceError
import com.obnefen.timencryptedstorage.models.keyservice.response.TIMKeyModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

interface TIMKeyService {
    fun createKey(scope: CoroutineScope, secret: String): Deferred<TIMResult<TIMKeyModel, TIMKeyServiceError>>
    fun getKeyViaSecret(scope: CoroutineScope, secret: String, keyId: String): Deferred<TIMResult<TIMKeyModel, TIMKeyServiceError>>
    fun getKeyViaLongSecret(scope: CoroutineScope, longSecret: String, keyId: String): Deferred<TIMResult<TIMKeyModel, TIMKeyServiceError>>
}
