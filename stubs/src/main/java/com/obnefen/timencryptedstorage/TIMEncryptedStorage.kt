// Stand-in for TIM encrypted storage: AES-GCM under a key from the key service, ciphertext and key id kept in the secure storage.
package com.obnefen.timencryptedstorage

import android.util.Log
import com.obnefen.timencryptedstorage.helpers.TIMEncryptedStorageLogger
import com.obnefen.timencryptedstorage.keyservice.TIMKeyService
import com.obnefen.timencryptedstorage.models.TIMESEncryptionMethod
import com.obnefen.timencryptedstorage.models.TIMResult
import com.obnefen.timencryptedstorage.models.errors.TIMEncryptedStorageError
import com.obnefen.timencryptedstorage.models.errors.TIMKeyServiceError
import com.obnefen.timencryptedstorage.models.toTIMFailure
import com.obnefen.timencryptedstorage.models.toTIMSuccess
import com.obnefen.timencryptedstorage.securestorage.TIMSecureStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class TIMEncryptedStorage(
    internal val secureStorage: TIMSecureStorage,
    private val logger: TIMEncryptedStorageLogger,
    private val keyService: TIMKeyService,
    encryptionMethod: TIMESEncryptionMethod
) {
    fun storeWithNewKey(scope: CoroutineScope, id: String, data: ByteArray, secret: String): Deferred<TIMResult<Unit, TIMEncryptedStorageError>> =
        scope.async {
            when (val key = keyService.createKey(scope, secret).await()) {
                is TIMResult.Failure -> fail(id, TIMEncryptedStorageError.KeyService(key.error))
                is TIMResult.Success -> try {
                    val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
                    val sealed = cipher(Cipher.ENCRYPT_MODE, key.value.keyValue, iv).doFinal(data)
                    secureStorage.put(id, Base64.getEncoder().encodeToString(iv + sealed))
                    secureStorage.put("$id.keyId", key.value.keyId)
                    Unit.toTIMSuccess()
                } catch (e: Exception) {
                    fail(id, TIMEncryptedStorageError.Failed(e))
                }
            }
        }

    fun get(scope: CoroutineScope, id: String, secret: String): Deferred<TIMResult<ByteArray, TIMEncryptedStorageError>> =
        scope.async {
            val stored = secureStorage.get(id)
            val keyId = secureStorage.get("$id.keyId")
            if (stored == null || keyId == null)
                return@async fail(id, TIMEncryptedStorageError.KeyService(TIMKeyServiceError.KeyMissing()))
            when (val key = keyService.getKeyViaSecret(scope, secret, keyId).await()) {
                is TIMResult.Failure -> fail(id, TIMEncryptedStorageError.KeyService(key.error))
                is TIMResult.Success -> try {
                    val bytes = Base64.getDecoder().decode(stored)
                    cipher(Cipher.DECRYPT_MODE, key.value.keyValue, bytes.copyOf(IV_SIZE))
                        .doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE).toTIMSuccess()
                } catch (e: Exception) {
                    fail(id, TIMEncryptedStorageError.Failed(e))
                }
            }
        }

    fun remove(id: String) {
        secureStorage.remove(id)
        secureStorage.remove("$id.keyId")
    }

    private fun fail(id: String, error: TIMEncryptedStorageError): TIMResult<Nothing, TIMEncryptedStorageError> {
        val name = ((error as? TIMEncryptedStorageError.KeyService)?.error ?: error).javaClass.simpleName
        logger.log(Log.WARN, "TIMEncryptedStorage", "$id: $name", (error as? TIMEncryptedStorageError.Failed)?.cause)
        return error.toTIMFailure()
    }

    private fun cipher(mode: Int, keyValue: String, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(Base64.getDecoder().decode(keyValue), "AES"), GCMParameterSpec(128, iv))
    }

    private companion object {
        const val IV_SIZE = 12
    }
}
