/*
 * Connects page script in a WebView with native Android code. Page script calls the
 * @JavascriptInterface methods, which pass the work to the hosting activity, the KOLApplication
 * object, the TIM auth and storage library or the device communication controller. Replies go back
 * as text encoded by toBase64EncodedString and passed to a page-level function such as
 * handleResponse or dc2host, evaluated through webView.post. dataRequest picks a responder by
 * name, and a token is sent only when its user id matches the stored refresh token's. Starting
 * video first asks for camera and microphone permissions, whose result comes back through a
 * callback stored on the activity.
 */
package dk.soldavo.ehealth.futkol.webview

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope

import com.obnefen.timandroid.TIM
import com.obnefen.timandroid.helpers.JWT
import com.obnefen.timencryptedstorage.models.TIMResult

import dk.jalrolix.phg.device_communication.DeviceCommunicationController
import dk.soldavo.ehealth.futkol.AuthenticationController
import dk.soldavo.ehealth.futkol.DeviceSetupActivity
import dk.soldavo.ehealth.futkol.KOLApplication
import dk.soldavo.ehealth.futkol.R
import dk.soldavo.ehealth.futkol.extensions.toBase64EncodedString
import dk.soldavo.ehealth.futkol.json.AvailableDevices
import dk.soldavo.ehealth.futkol.json.DeviceConfiguration
import dk.soldavo.ehealth.futkol.json.StartVideoParameters
import dk.soldavo.ehealth.futkol.json.Token
import dk.soldavo.ehealth.futkol.json.TokenWithEpisodeOfCare
import dk.soldavo.ehealth.futkol.video.VideoRoomActivity

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Each bridge method takes the ids that page script passes, so several of those parameters are
 * never used here.
 */
@Suppress("UNUSED_PARAMETER")
class WebViewInterface(
    private val activity: WebViewActivity,
    private val webView: WebView,
    private val launcher: ActivityResultLauncher<Intent>,
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>>
) {

    @JavascriptInterface
    fun navigate(path: String, parameters: String, uuid: String) {
        // Only the path reaches the new activity; the parameters and uuid are dropped.
        activity.startActivity(WebViewActivity.createIntent(path, activity))
    }

    @JavascriptInterface
    fun navigateBack(uuidv4: String) {
        activity.finish()
    }

    @JavascriptInterface
    fun dataRequest(name: String, parameters: String, uuidv4: String) {
        // An unknown name matches no branch and sends nothing back. The "video" branch sends no
        // response either, only a possible activity launch.
        when (name) {
            "availableDevices" -> getAvailableDevices(name, uuidv4)
            "tokenWithEpisodeOfCare" -> setContext(parameters, uuidv4)
            "token" -> getToken(uuidv4)
            "configuration" -> respondWithConfiguration(name, uuidv4, activity.resources.configuration.fontScale)
            "video" -> startVideo(parameters)
        }
    }

    @JavascriptInterface
    fun host2dc(message: String) {
        KOLApplication.host2dc(message)
    }

    @JavascriptInterface
    fun setOrientation(enablePortrait: Boolean, uuidv4: String) {
        // The choice is stored app-wide first and then applied to this activity.
        KOLApplication.setOrientationIsPortrait(enablePortrait)
        activity.updateOrientation(enablePortrait)
    }

    @JavascriptInterface
    fun bleSetup(uuid: String) {
        // The device manager session starts only after the password dialog calls back. A true
        // result launches DeviceSetupActivity through the shared result launcher, and a false
        // result shows the missing-permissions toast.
        activity.showDeviceManagerPasswordDialog {
            DeviceCommunicationController.shared.startDeviceManagerSession {
                if (it) {
                    val intent = Intent(activity.applicationContext, DeviceSetupActivity::class.java)
                    launcher.launch(intent)
                } else if (!it) {
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.error_missing_permissions_message, Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    @JavascriptInterface
    fun deliveryTerms(uuid: String) {
        // When no terms URL is set, nothing happens.
        KOLApplication.deliveryTerms?.let {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setUrlBarHidingEnabled(true)
                .build()
            customTabsIntent.launchUrl(activity, Uri.parse(it))
        }
    }

    @JavascriptInterface
    fun register(uuid: String) {
        activity.launchLogin()
    }

    @JavascriptInterface
    fun resetPIN(uuid: String) {
        activity.loadPath("#/welcome")
    }

    @JavascriptInterface
    fun setPin(pin: String, uuid: String) {
        // Stored user ids are cleared before the new PIN is set, and the root path loads only once
        // setPassword calls back.
        activity.clearUserIds()
        activity.setPassword(pin) {
            activity.loadRootPath()
        }
    }

    @JavascriptInterface
    fun pinLogin(pin: String, uuid: String) {
        // The first stored user id is used; with none, an alert is shown and no login is tried.
        val userId = TIM.storage.availableUserIds.firstOrNull()
        if (userId == null) {
            activity.showErrorRedirectAlert(R.string.login_error_no_user)
            return
        }

        activity.loginWithPassword(userId, pin) {
            activity.loadRootPath()
        }
    }

    @JavascriptInterface
    fun logout(uuid: String) {
        activity.logout()
    }

    /**
     * Any exception, such as bad JSON, a missing key or a failed jwt call, is swallowed by the
     * empty handler, so the page then gets no reply.
     */
    private fun setContext(parameters: String, uuidv4: String): Job {
        // Main: a user mismatch shows an alert (jwt does its network call on IO itself).
        return activity.lifecycleScope.launch(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> }) {
            // For example, parameters {"episodeOfCareId":"42"} give "42". getString throws if the
            // key is absent.
            val episodeOfCareId = JSONObject(parameters).getString("episodeOfCareId")
            val jwt = AuthenticationController.jwt(episodeOfCareId)
            // jwt.token is itself parsed as a JSON object, and only its access_token field goes to
            // the page.
            val access_token = JSONObject(jwt.token).getString("access_token")
            val responseJSON = TokenWithEpisodeOfCare(uuidv4, access_token)
                .toJson()
                .toString()

            validateTokensAndCreateResponse(
                accessToken = jwt,
                responseJSON = responseJSON
            )
        }
    }

    private fun getAvailableDevices(name: String, uuidv4: String) {
        val responseJSON = AvailableDevices(name, uuidv4)
            .toJson()
            .toString()

        handleResponse(responseJSON)
    }

    private fun respondWithConfiguration(name: String, uuidv4: String, fontScale: Float) {
        val responseJSON =
            DeviceConfiguration(name, uuidv4, fontScale, getSystemLocale(uuidv4))
                .toJson()
                .toString()

        handleResponse(responseJSON)
    }

    /**
     * uuidv4 is unused. The first configured locale's language code is cut to two characters, so
     * "en" stays "en".
     */
    private fun getSystemLocale(uuidv4: String): String {
        val languageCodeLenght = 2
        return activity.resources.configuration.locales[0]
            .language
            .toString()
            .substring(0, languageCodeLenght)
    }

    /**
     * A failed token result sends nothing to the page.
     */
    private fun getToken(uuidv4: String) = activity.lifecycleScope.launch(Dispatchers.Main) {
        val result = TIM.auth.accessToken(this).await()
        if (result is TIMResult.Success) {
            validateTokensAndCreateResponse(
                accessToken = result.value,
                responseJSON = Token(uuidv4, result.value.token).toJson().toString()
            )
        }
    }

    /**
     * Both responders send their JSON only through this check. When no refresh token exists, the
     * comparison is made against null.
     */
    fun validateTokensAndCreateResponse(accessToken: JWT, responseJSON: String) {
        if (accessToken.userId != TIM.auth.refreshToken?.userId) {
            activity.showErrorLogoutAlert(R.string.login_error_token_currupted_reregistration_needed)
        } else {
            handleResponse(responseJSON)
        }
    }

    private fun startVideo(parameters: String) {
        // The permission result reaches onVideoPermissions through this callback, so it must be
        // set before the launch. It replaces any earlier callback.
        activity.requestMultiplePermissionsCallback = {
            onVideoPermissions(parameters, it)
        }

        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        requestMultiplePermissions.launch(permissions)
    }

    private fun onVideoPermissions(parameters: String, permissions: Map<String, Boolean>) {
        // Any denied permission ends the flow silently. An empty result map also ends the flow.
        if (permissions.isEmpty()) {
            return
        }
        for (permission in permissions.values) {
            if (!permission) {
                return
            }
        }

        // The parameters are parsed only once both permissions are granted. A parse failure throws
        // here, inside the permission callback.
        val videoParameters = StartVideoParameters.fromJson(JSONObject(parameters))
        val intent = VideoRoomActivity.create(videoParameters, activity)

        // The video room uses the same result launcher as device setup.
        launcher.launch(intent)
    }

    // Forwards a device communication message to the web page.
    fun dc2host(message: String) {
        val function = "dc2host"

        evaluateAsBase64EncodedString(message, function)
    }

    // Sends a response to the web page.
    fun handleResponse(json: String) {
        val function = "handleResponse"

        evaluateAsBase64EncodedString(json, function)
    }

    fun refresh() {
        // post runs the call on the WebView's thread, since bridge calls arrive on another thread.
        // The script's result is ignored.
        webView.post {
            webView.evaluateJavascript("refresh()") {}
        }
    }

    /**
     * Every page reply passes through here. The encoded text is put inside single quotes, so the
     * page function receives a string that it must decode itself.
     */
    private fun evaluateAsBase64EncodedString(input: String, function: String) {
        val base64Encoded = input.toBase64EncodedString()

        // evaluateJavascript must be called from the main UI thread
        val script =
            "$function('$base64Encoded');"
        webView.post {
            // The empty callback drops the script's return value, so nothing the page function
            // returns comes back here.
            webView.evaluateJavascript(script) {}
        }
    }
}
