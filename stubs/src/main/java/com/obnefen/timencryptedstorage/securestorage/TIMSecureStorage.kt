// Stand-in for TIM encrypted storage's value store; values arrive already encrypted, so a plain SharedPreferences file holds them.
package com.obnefen.timencryptedstorage.securestorage

import android.content.Context

interface TIMSecureStorage {
    fun put(id: String, value: String)
    fun get(id: String): String?
    fun remove(id: String)
}

class TIMEncryptedSharedPreferences(context: Context) : TIMSecureStorage {
    private val prefs = context.getSharedPreferences("TIMEncryptedSharedPreferences", Context.MODE_PRIVATE)
    override fun put(id: String, value: String) = prefs.edit().putString(id, value).apply()
    override fun get(id: String): String? = prefs.getString(id, null)
    override fun remove(id: String) = prefs.edit().remove(id).apply()
}
