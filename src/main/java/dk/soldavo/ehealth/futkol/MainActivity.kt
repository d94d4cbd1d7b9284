/*
 * Launch screen that gates entry on a version check. It fetches the version config, caches the
 * delivery terms and compares this build against the config's "android" block, then opens the
 * WebView screen or shows a blocking dialog.
 */
package dk.soldavo.ehealth.futkol

import android.app.AlertDialog
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import dk.soldavo.ehealth.futkol.version.VersionAuthenticator
import dk.soldavo.ehealth.futkol.version.VersionCheckResult
import dk.soldavo.ehealth.futkol.webview.WebViewActivity

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private val activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> {
        }
    }

    /**
     * Finishing right after launching keeps this screen off the back stack.
     */
    private fun loadWebView(){
        activityLauncher.launch(WebViewActivity.createIntentAsMain(this))
        finish();
    }

    private fun navigateToApp() {
        loadWebView()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigns deliveryTerms directly, so the companion getter does not fetch again unless
        // parsing gave null.
        val versionInfoJSON = VersionAuthenticator.fetchVersionInfo(KOLApplication.getVersionCheck())
        KOLApplication.deliveryTerms = KOLApplication.setDeliveryTerms(versionInfoJSON)

        // With no version info, the app opens without any check.
        if (versionInfoJSON == null)
            navigateToApp()
        else {
            // Text that is not JSON, or that lacks an "android" object, throws JSONException here.
            val jsonObject = JSONObject(versionInfoJSON)
            val versionJsonObject = jsonObject.getJSONObject("android")

            val result = VersionAuthenticator.checkVersion(versionJsonObject, "1.22.0")

            // Any result not listed leaves this screen open with nothing launched.
            when (result) {
                VersionCheckResult.OK ->
                    navigateToApp()

                VersionCheckResult.OlderThanMinimum, VersionCheckResult.Blacklisted -> {
                    val message = resources.getString(R.string.version_expired);
                    val okButton = getString(R.string.general_ok)
                    displayVersionDialog(message, okButton, true)
                }

                VersionCheckResult.OlderThanRecommendedMinimum -> {
                    val message = resources.getString(R.string.version_will_expire);
                    val okButton = getString(R.string.general_ok)
                    displayVersionDialog(message, okButton, false)
                }

                else -> {}
            }
        }
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so its button decides: with
     * exitApp it closes every activity in the task, otherwise the app continues.
     */
    private fun displayVersionDialog(message: String, okButton: String, exitApp: Boolean) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(message).setCancelable(false)

        dialogBuilder.setNegativeButton(okButton) { dialog, _ ->
            dialog.cancel()
            if(exitApp) {
                finishAffinity()
            }
            else {
                navigateToApp()
            }
        }

        val alert = dialogBuilder.create()
        alert.show()
    }
}
