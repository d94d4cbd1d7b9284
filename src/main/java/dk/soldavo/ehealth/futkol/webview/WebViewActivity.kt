/*
 * Hosts a web app bundled in the app's assets inside a WebView and acts as the native side of its
 * login, PIN and error flows. The companion builds launch intents that pick a portrait or
 * landscape subclass and carry a page fragment or a main flag. onCreate turns the page extra into
 * a file URL, installs a WebViewInterface as the "Android" JavaScript bridge and registers it with
 * the application for dc2host messages. Login, PIN storage and logout go through TIM and report
 * back by loading fragments or showing error dialogs whose button reloads the page or returns to
 * the welcome page. Page loads and reloads made here are posted to the WebView.
 */
package dk.soldavo.ehealth.futkol.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.InputType
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obnefen.timandroid.TIM
import com.obnefen.timandroid.helpers.JWT
import com.obnefen.timandroid.models.errors.TIMError
import com.obnefen.timencryptedstorage.models.TIMResult
import dk.jalrolix.phg.device_communication.DeviceCommunicationController
import dk.soldavo.ehealth.futkol.AuthenticationController
import dk.soldavo.ehealth.futkol.KOLApplication
import dk.soldavo.ehealth.futkol.R
import dk.soldavo.ehealth.futkol.databinding.ActivityWebViewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class WebViewActivity : AppCompatActivity() {

    companion object {
        const val pageNameIntentKey = "pageName"
        const val mainIntentKey = "main"

        /**
         * The page name is a hash fragment such as "#/login", appended later to the asset index
         * URL.
         */
        fun createIntent(pageName: String, context: Context): Intent{
            return Intent(context, getOrientedActivityClass()).also {
                it.putExtra(pageNameIntentKey, pageName)
            }
        }

        /**
         * This intent carries no page name, so getPageFromIntent falls back to #/login or
         * #/welcome.
         */
        fun createIntentAsMain(context: Context): Intent =
            Intent(context, getOrientedActivityClass()).also {
                it.putExtra(mainIntentKey, true)
            }

        /**
         * The subclass is chosen from the application's orientation setting each time an intent is
         * built.
         */
        private fun getOrientedActivityClass(): Class<out WebViewActivity> =
            if (KOLApplication.getOrientationIsPortrait()) WebViewActivityPortrait::class.java
            else WebViewActivityLandscape::class.java
    }

    private val binding by lazy { ActivityWebViewBinding.inflate(layoutInflater) }
    private val webView by lazy { binding.mainWebView }

    /**
     * Set in onPause so the first onResume after creation does nothing and a refresh happens only
     * after the activity was paused.
     */
    private var shouldRefreshOnResume = false
    private var wwi: WebViewInterface? = null

    /**
     * Handed to WebViewInterface; its result callback does nothing here.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * One-shot: cleared once the permission result is delivered, so a caller sets it right before
     * each request.
     */
    var requestMultiplePermissionsCallback: ((map: Map<String, Boolean>) -> Unit)? = null
    /**
     * Although lazy, it is first read in onCreate, when it is passed to WebViewInterface, so
     * registration still happens before the activity starts.
     */
    private val requestMultiplePermissions by lazy {
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { requestMultiplePermissionsCallback?.invoke(it); requestMultiplePermissionsCallback = null }
    }

    /**
     * Receives the result of the OpenID Connect login started by launchLogin; a result other than
     * OK, or one without data, ends silently.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode != Activity.RESULT_OK)
            return@registerForActivityResult
        val data = it.data
            ?: return@registerForActivityResult
        lifecycleScope.launch(Dispatchers.Main) {
            val result = TIM.auth.handleOpenIDConnectLoginResult(this, data).await()
            // Only a successful login moves the web app to PIN creation; a failure leaves the page
            // as it is.
            if (result is TIMResult.Success)
                loadPath("#/create-pin")
        }
    }

   /**
    * Two steps: get the login intent from TIM, then start it through resultLauncher; if TIM fails
    * to build the intent, nothing is shown.
    */
   fun launchLogin() = lifecycleScope.launch(Dispatchers.Main) {
       val intent = TIM.auth.getOpenIDConnectLoginIntent(this).await()
       if (intent is TIMResult.Success)
           resultLauncher.launch(intent.value)
   }

    /**
     * Prompt the user for the device manager password. Run the callback if the user entered the
     * correct password.
     */
    fun showDeviceManagerPasswordDialog(onCorrectPwEntered: Runnable) {
        // The password input type masks the typed characters.
        val editText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.enter_password_title)
            .setMessage(R.string.enter_password_message)
            .setView(editText)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (editText.text.toString() == "Telma") {
                    onCorrectPwEntered.run()
                } else {
                    // A wrong entry shows an error whose OK button reopens this dialog, so the
                    // user can retry or cancel.
                    AlertDialog.Builder(this)
                        .setTitle(R.string.error_wrong_password_title)
                        .setMessage(R.string.error_wrong_password_message)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            showDeviceManagerPasswordDialog(onCorrectPwEntered)
                        }
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show()
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> /* NOP */ }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Not imported from android.webkit, so this resolves to the WebViewClient class in this
        // package, which takes resources.
        webView.webViewClient = WebViewClient(resources)

        val path = getPathFromIntent()

        wwi = WebViewInterface(this, webView, activityLauncher, requestMultiplePermissions)
        // The callback dereferences wwi, which is assigned on the line above; onDestroy removes
        // the registration.
        KOLApplication.registerDc2Host(this) { wwi!!.dc2host(it) }

        // Settings and the bridge are applied in one posted block before loadUrl, so the page's
        // scripts can reach "Android" on the first load.
        webView.post {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.allowFileAccess = true
            webView.settings.allowFileAccessFromFileURLs = true
            webView.settings.allowUniversalAccessFromFileURLs = true
            webView.addJavascriptInterface(wwi!!, "Android")

            webView.loadUrl(path)
        }
    }

    private fun getPathFromIntent(): String {
        val path = getPageFromIntent()
        return indexWithPath(path)
    }

    private fun getPageFromIntent(): String {
        // An explicit page name wins; otherwise any stored user id gives #/login and none gives
        // #/welcome.
        return intent.getStringExtra(pageNameIntentKey)
            ?: if (TIM.storage.availableUserIds.isNotEmpty()) "#/login" else "#/welcome"
    }

    /**
     * An empty sub path loads index.html without a fragment.
     */
    fun loadRootPath() = loadPath("")

    fun loadWelcomePage() = loadPath("#/welcome")

    fun loadPath(path: String) {
        webView.post {
            webView.loadUrl(indexWithPath(path))
        }
    }

    private fun indexWithPath(subPath: String) =
        "file:///android_asset/build/index.html$subPath"

    private fun reloadPath() {
        webView.post {
            webView.reload()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible again, ending any open device manager
        // session.
        DeviceCommunicationController.shared.endDeviceManagerSession()
    }

    override fun onPause() {
        super.onPause()
        shouldRefreshOnResume = true
    }

    override fun onResume() {
        super.onResume()

        if (shouldRefreshOnResume == false) {
            return
        }

        // Reset before acting, so one pause causes at most one refresh.
        shouldRefreshOnResume = false

        // A demo mode change clears the flag and returns the web app to welcome; otherwise the
        // bridge refreshes the current page.
        if (KOLApplication.getDemoModeChanged()) {
            KOLApplication.setDemoModeChanged(false)
            loadWelcomePage()
        } else
        wwi?.refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        KOLApplication.unregisterDc2Host(this)
    }

    fun setPassword(pin: String, onSuccess: () -> Unit) = lifecycleScope.launch(Dispatchers.Main) {
        // Without a refresh token the coroutine returns early and onSuccess never runs.
        val jwt = TIM.auth.refreshToken ?: return@launch
        val result = TIM.storage.storeRefreshTokenWithNewPassword(
            this,
            jwt,
            pin
        ).await()

        when (result) {
            is TIMResult.Success -> {
                onSuccess()
            }
            is TIMResult.Failure -> {
                // A storage failure removes every stored user, so the next launch without a page
                // name opens #/welcome, and the alert also redirects there.
                clearUserIds()
                showErrorRedirectAlert(R.string.login_error_create)
            }
        }
    }

    fun loginWithPassword(userId: String, pin: String, onSuccess: () -> Unit) = lifecycleScope.launch(Dispatchers.Main) {
        val result = TIM.auth.loginWithPassword(
            this,
            userId,
            pin,
            true
        ).await()

        // The result is passed on only after await returns.
        handleLoginResult(result, onSuccess)
    }

    fun handleLoginResult(result: TIMResult<JWT, TIMError>, onSuccess: () -> Unit) {
        // Success runs the callback; a failure is mapped to an alert by onLoginError.
        when (result) {
            is TIMResult.Success -> onSuccess()
            is TIMResult.Failure -> onLoginError(result.error)
        }
    }

    private fun onLoginError(error: TIMError) {
        when (error) {
            is TIMError.Auth -> if (error.timAuthError.isRefreshTokenExpiredError) {
                showErrorRedirectAlert(R.string.login_error_other)
            } else {
                showErrorStayAlert(R.string.login_error_try_again)
            }
            is TIMError.Storage -> onStorageError(error)
            else -> showErrorRedirectAlert(R.string.login_error_other)
        }
    }

    /**
     * Checked top to bottom; a locked key is the only case that redirects, and every other storage
     * error reloads the current page.
     */
    private fun onStorageError(error: TIMError.Storage) = when {
        error.timStorageError.isKeyLocked ->
            showErrorRedirectAlert(R.string.login_error_key_locked)

        error.timStorageError.isWrongPassword ->
            showErrorStayAlert(R.string.login_error_wrong_pin)

        error.timStorageError.isBiometricFailedError ->
            showErrorStayAlert(R.string.login_error_other)

        error.timStorageError.isBiometricCanceledError ->
            showErrorStayAlert(R.string.login_error_other)

        error.timStorageError.isKeyServiceError ->
            showErrorStayAlert(R.string.login_error_try_again)
        else ->
            showErrorStayAlert(R.string.login_error_try_again)
    }

    fun logout() {
        // Tokens are cleared first, then the web app is sent to the login page.
        AuthenticationController.logoutAndClearTokenMap()
        loadPath("#/login")
    }

    fun clearUserIds() {
        // Clears storage for each available user id in turn.
        TIM.storage.getAvailableUserIds().forEach {
            TIM.storage.clear(it)
        }
    }

    /**
     * Stay reloads the current page, redirect loads welcome, and redirect-logout clears tokens
     * before loading welcome.
     */
    private val alertActionStay = { _: DialogInterface, _: Int -> reloadPath() }
    private val alertActionRedirect = { _: DialogInterface, _: Int -> loadWelcomePage() }
    private val alertActionRedirectLogout =
        { _: DialogInterface, _: Int ->
            AuthenticationController.logoutAndClearTokenMap()
            loadWelcomePage()
        }

    fun showErrorLogoutAlert(message: Int) =
        showErrorAlert(message, alertActionRedirectLogout)

    fun showErrorRedirectAlert(message: Int) = showErrorAlert(message, alertActionRedirect)

    fun showErrorStayAlert(message: Int) = showErrorAlert(message, alertActionStay)

    /**
     * Every error alert shares the title and button text; only the message and the button action
     * differ, and the dialog is shown at once.
     */
    private fun showErrorAlert(message: Int, action: (DialogInterface, Int) -> Unit) =
        AlertDialog.Builder(this).apply {
            setTitle(R.string.login_error_title)
            setMessage(message)
            setPositiveButton(R.string.login_error_positive_button) { dialog, which ->
                action(dialog, which)
            }
            show()
        }

/**
 * Sensor orientations allow rotation between the two sides of the chosen orientation.
 */
fun updateOrientation(enablePortrait: Boolean) {
    requestedOrientation = if (enablePortrait)
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    else
       ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
}
}
