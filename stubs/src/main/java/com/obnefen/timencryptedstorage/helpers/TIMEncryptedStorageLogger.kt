// Stand-in for TIM encrypted storage's logger contract.
package com.obnefen.timencryptedstorage.helpers

interface TIMEncryptedStorageLogger {
    fun log(priority: Int, tag: String, msg: String, throwable: Throwable?)
}
