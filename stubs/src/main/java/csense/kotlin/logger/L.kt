// Stand-in for csense-kotlin: L, logging through android.util.Log.
package csense.kotlin.logger

import android.util.Log

object L {
    fun error(tag: String, message: String, exception: Throwable?) {
        Log.e(tag, message, exception)
    }

    fun debug(tag: String, message: String, exception: Throwable?) {
        Log.d(tag, message, exception)
    }
}
