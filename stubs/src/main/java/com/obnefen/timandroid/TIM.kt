// Stand-in for TIM's entry point and auth contract.
package com.obnefen.timandroid

import android.content.Intent
import com.obnefen.timandroid.helpers.JWT
import com.obnefen.timandroid.models.errors.TIMError
import com.obnefen.timencryptedstorage.helpers.TIMEncryptedStorageLogger
import com.obnefen.timencryptedstorage.models.TIMResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

object TIM {
    lateinit var storage: TIMDataStorage
        private set
    lateinit var auth: TIMAuth
        private set

    fun configure(dataStorage: TIMDataStorage, auth: TIMAuth, logger: TIMEncryptedStorageLogger?) {
        storage = dataStorage
        this.auth = auth
    }
}

interface TIMAuth {
    val refreshToken: JWT?
    fun accessToken(scope: CoroutineScope): Deferred<TIMResult<JWT, TIMError>>
    fun getOpenIDConnectLoginIntent(scope: CoroutineScope): Deferred<TIMResult<Intent, TIMError>>
    fun handleOpenIDConnectLoginResult(scope: CoroutineScope, data: Intent): Deferred<TIMResult<Unit, TIMError>>
    fun loginWithPassword(scope: CoroutineScope, userId: String, password: String, storeNewRefreshToken: Boolean): Deferred<TIMResult<JWT, TIMError>>
    fun logout()
}

interface TIMAppBackgroundMonitor
