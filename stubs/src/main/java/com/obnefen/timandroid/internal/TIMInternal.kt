// Stand-in for TIM's data storage and auth: refresh tokens kept per user through TIMEncryptedStorage, tokens held in memory.
package com.obnefen.timandroid.internal

import android.content.Intent
import com.obnefen.timandroid.TIMAppBackgroundMonitor
import com.obnefen.timandroid.TIMAuth
import com.obnefen.timandroid.TIMDataStorage
import com.obnefen.timandroid.appauth.OpenIDConnectController
import com.obnefen.timandroid.biometric.TIMBiometricData
import com.obnefen.timandroid.helpers.JWT
import com.obnefen.timandroid.models.errors.TIMAuthError
import com.obnefen.timandroid.models.errors.TIMError
import com.obnefen.timencryptedstorage.TIMEncryptedStorage
import com.obnefen.timencryptedstorage.models.TIMResult
import com.obnefen.timencryptedstorage.models.errors.TIMEncryptedStorageError
import com.obnefen.timencryptedstorage.models.toTIMFailure
import com.obnefen.timencryptedstorage.models.toTIMSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class TIMDataStorageInternal(
    private val encryptedStorage: TIMEncryptedStorage,
    biometricData: TIMBiometricData
) : TIMDataStorage {
    private val secureStorage get() = encryptedStorage.secureStorage

    override fun getAvailableUserIds(): Set<String> =
        secureStorage.get(USER_IDS)?.split('\n')?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    private fun setAvailableUserIds(ids: Set<String>) = secureStorage.put(USER_IDS, ids.joinToString("\n"))

    override fun clear(userId: String) {
        encryptedStorage.remove(REFRESH_TOKEN + userId)
        setAvailableUserIds(getAvailableUserIds() - userId)
    }

    override fun storeRefreshTokenWithNewPassword(scope: CoroutineScope, refreshToken: JWT, newPassword: String): Deferred<TIMResult<Unit, TIMError>> =
        scope.async {
            val userId = refreshToken.userId
                ?: return@async TIMError.Storage(TIMEncryptedStorageError.Failed(IllegalArgumentException("refresh token has no sub"))).toTIMFailure()
            when (val stored = encryptedStorage.storeWithNewKey(scope, REFRESH_TOKEN + userId, refreshToken.token.toByteArray(), newPassword).await()) {
                is TIMResult.Failure -> TIMError.Storage(stored.error).toTIMFailure()
                is TIMResult.Success -> setAvailableUserIds(getAvailableUserIds() + userId).toTIMSuccess()
            }
        }

    override fun getStoredRefreshToken(scope: CoroutineScope, userId: String, password: String): Deferred<TIMResult<JWT, TIMError>> =
        scope.async {
            when (val stored = encryptedStorage.get(scope, REFRESH_TOKEN + userId, password).await()) {
                is TIMResult.Failure -> TIMError.Storage(stored.error).toTIMFailure()
                is TIMResult.Success -> JWT(String(stored.value)).toTIMSuccess()
            }
        }

    private companion object {
        const val USER_IDS = "availableUserIds"
        const val REFRESH_TOKEN = "refreshToken."
    }
}

class TIMAuthInternal(
    private val dataStorage: TIMDataStorage,
    private val openIdController: OpenIDConnectController,
    backgroundMonitor: TIMAppBackgroundMonitor
) : TIMAuth {
    @Volatile
    override var refreshToken: JWT? = null
        private set
    @Volatile
    private var accessToken: JWT? = null

    override fun accessToken(scope: CoroutineScope): Deferred<TIMResult<JWT, TIMError>> = scope.async { currentAccessToken() }

    private fun currentAccessToken(): TIMResult<JWT, TIMError> {
        val refresh = refreshToken ?: return TIMError.Auth(TIMAuthError.NotLoggedIn).toTIMFailure()
        if (refresh.isExpired) return TIMError.Auth(TIMAuthError.RefreshTokenExpired).toTIMFailure()
        return (accessToken?.takeUnless { it.isExpired } ?: openIdController.accessToken(refresh).also { accessToken = it }).toTIMSuccess()
    }

    override fun logout() {
        refreshToken = null
        accessToken = null
    }

    private fun signIn(refresh: JWT): TIMResult<JWT, TIMError> {
        refreshToken = refresh
        accessToken = null
        return currentAccessToken()
    }

    override fun getOpenIDConnectLoginIntent(scope: CoroutineScope): Deferred<TIMResult<Intent, TIMError>> =
        scope.async { openIdController.loginIntent().toTIMSuccess() }

    override fun handleOpenIDConnectLoginResult(scope: CoroutineScope, data: Intent): Deferred<TIMResult<Unit, TIMError>> =
        scope.async {
            val refresh = openIdController.refreshToken(data) ?: return@async TIMError.Auth(TIMAuthError.LoginFailed).toTIMFailure()
            when (val signedIn = signIn(refresh)) {
                is TIMResult.Failure -> signedIn
                is TIMResult.Success -> Unit.toTIMSuccess()
            }
        }

    // The sign-in stand-in never replaces refresh tokens, so there is nothing new to store.
    override fun loginWithPassword(scope: CoroutineScope, userId: String, password: String, storeNewRefreshToken: Boolean): Deferred<TIMResult<JWT, TIMError>> =
        scope.async {
            when (val stored = dataStorage.getStoredRefreshToken(scope, userId, password).await()) {
                is TIMResult.Failure -> stored
                is TIMResult.Success -> signIn(stored.value)
            }
        }
}
