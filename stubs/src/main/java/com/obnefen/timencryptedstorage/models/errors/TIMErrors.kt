// Stand-in for TIM encrypted storage's key service and storage errors.
package com.obnefen.timencryptedstorage.models.errors

sealed class TIMKeyServiceError {
    class UnableToCreateKey : TIMKeyServiceError()
    class Unknown(val e: Throwable) : TIMKeyServiceError()
    class UnableToDecode(val e: Throwable) : TIMKeyServiceError()
    class KeyMissing : TIMKeyServiceError()
    class BadPassword : TIMKeyServiceError()
    class KeyLocked : TIMKeyServiceError()
}

sealed class TIMEncryptedStorageError {
    class KeyService(val error: TIMKeyServiceError) : TIMEncryptedStorageError()
    /** Encrypting or decrypting failed (bad key value, altered data). */
    class Failed(val cause: Throwable) : TIMEncryptedStorageError()

    val isWrongPassword get() = (this as? KeyService)?.error is TIMKeyServiceError.BadPassword
    val isKeyLocked get() = (this as? KeyService)?.error is TIMKeyServiceError.KeyLocked
    val isKeyServiceError
        get() = (this as? KeyService)?.error.let {
            it is TIMKeyServiceError.Unknown || it is TIMKeyServiceError.UnableToDecode || it is TIMKeyServiceError.UnableToCreateKey
        }
    // No biometric login in the stand-in.
    val isBiometricFailedError get() = false
    val isBiometricCanceledError get() = false
}
