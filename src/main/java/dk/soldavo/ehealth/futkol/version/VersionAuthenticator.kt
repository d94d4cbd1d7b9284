/*
 * Downloads version info over HTTP and sorts a running version into one of four results using a
 * JSON object that holds a blacklist, a minimum and a recommended minimum. checkVersion takes that
 * text once it is parsed into a JSONObject, and it throws if a key is missing or any version
 * string is malformed.
 */
package dk.soldavo.ehealth.futkol.version

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class VersionAuthenticator {
    companion object {

        /**
         * Blocks the calling thread until the IO-dispatched request finishes. It returns null when
         * the status isn't 200 or the request throws inside the try, and that error is only
         * printed.
         */
        fun fetchVersionInfo(urlString: String): String? = runBlocking {
            var reponse: String? = null
            GlobalScope.launch(Dispatchers.IO) {
                val json = URL(urlString)
                val con = json.openConnection() as HttpURLConnection
                try {
                    con.connect()
                    if (con.responseCode == HttpURLConnection.HTTP_OK) {
                        val responseBytes = con.inputStream.use { it.readBytes() }
                        reponse = String(responseBytes, Charsets.UTF_8)
                    }
                } catch (exception: Exception) {
                    println("Error: Could not fetch version info.")
                } finally {
                    con.disconnect()
                }
            }.join()

            reponse
        }

        fun checkVersion(json: JSONObject, version: String): VersionCheckResult {
            val current = Version(version)
            val minimum = Version(json.getString("minimum"))
            val recommendedMinimum = Version(json.getString("recommended-minimum"))

            val blacklist = json.getJSONArray("blacklist")
            // Order matters: a blacklisted version is reported as such even when it meets both
            // minimums, and falling below minimum wins over falling below recommended minimum.
            return when {
                isBlacklisted(blacklist, current) -> VersionCheckResult.Blacklisted
                !current.isNewerThanOrEqual(minimum) -> VersionCheckResult.OlderThanMinimum
                !current.isNewerThanOrEqual(recommendedMinimum) -> VersionCheckResult.OlderThanRecommendedMinimum
                else -> VersionCheckResult.OK
            }
        }

        private fun isBlacklisted(blacklist: JSONArray, version: Version): Boolean {
            val count = blacklist.length()
            for (i in 0 until count) {
                val blacklistVersion = blacklist.getString(i)
                // Compares normalized strings, so "v2.0.1" in the list matches a current
                // "2.0.1-beta".
                if (Version(blacklistVersion).asVersion() == version.asVersion()) {
                    return true
                }
            }
            return false
        }
    }

}
