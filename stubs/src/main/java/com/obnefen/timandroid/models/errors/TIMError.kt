// Stand-in for TIM's error types.
package com.obnefen.timandroid.models.errors

import com.obnefen.timencryptedstorage.models.errors.TIMEncryptedStorageError

sealed class TIMError {
    class Auth(val timAuthError: TIMAuthError) : TIMError()
    class Storage(val timStorageError: TIMEncryptedStorageError) : TIMError()
}

sealed class TIMAuthError {
    object NotLoggedIn : TIMAuthError()
    object RefreshTokenExpired : TIMAuthError()
    /** The sign-in result carried no user. */
    object LoginFailed : TIMAuthError()

    val isRefreshTokenExpiredError get() = this == RefreshTokenExpired
}
