// Stand-in for TIM's data storage contract; Java so that Kotlin reads both availableUserIds and getAvailableUserIds().
package com.obnefen.timandroid;

import com.obnefen.timandroid.helpers.JWT;
import com.obnefen.timandroid.models.errors.TIMError;
import com.obnefen.timencryptedstorage.models.TIMResult;
import java.util.Set;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Deferred;

public interface TIMDataStorage {
    Set<String> getAvailableUserIds();

    void clear(String userId);

    Deferred<TIMResult<Unit, TIMError>> storeRefreshTokenWithNewPassword(CoroutineScope scope, JWT refreshToken, String newPassword);

    /** The refresh token stored for userId, decrypted with the key that password unlocks. */
    Deferred<TIMResult<JWT, TIMError>> getStoredRefreshToken(CoroutineScope scope, String userId, String password);
}
