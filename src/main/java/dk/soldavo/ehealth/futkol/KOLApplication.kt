/*
 * Sets up process-wide state at startup: a persisted demo-mode flag chooses between two sets of
 * service URLs, which are stored in the companion and then feed the TIM authentication and
 * encrypted-storage setup. Flipping demo mode through the companion calls back into the instance,
 * which saves the flag, logs out, recomputes the URLs, clears the cached delivery terms and
 * rebuilds TIM. The companion also relays string messages between the device-communication
 * controller and whichever sink last registered. A lifecycle listener logs out and restarts at
 * MainActivity after five minutes in the background.
 */
package dk.soldavo.ehealth.futkol

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebView

import com.obnefen.timandroid.TIM
import com.obnefen.timandroid.TIMAppBackgroundMonitor
import com.obnefen.timandroid.TIMAuth
import com.obnefen.timandroid.TIMDataStorage
import com.obnefen.timandroid.appauth.AppAuthController
import com.obnefen.timandroid.appauth.OpenIDConnectController
import com.obnefen.timandroid.biometric.TIMBiometricData
import com.obnefen.timandroid.internal.TIMAuthInternal
import com.obnefen.timandroid.internal.TIMDataStorageInternal
import com.obnefen.timandroid.models.TIMConfiguration
import com.obnefen.timandroid.models.openid.getOIDScopeOpenID
import com.obnefen.timandroid.models.openid.getOIDScopeProfile
import com.obnefen.timencryptedstorage.TIMEncryptedStorage
import com.obnefen.timencryptedstorage.helpers.TIMEncryptedStorageLogger
import com.obnefen.timencryptedstorage.keyservice.TIMKeyService
import com.obnefen.timencryptedstorage.models.TIMESEncryptionMethod
import com.obnefen.timencryptedstorage.securestorage.TIMEncryptedSharedPreferences
import com.obnefen.timencryptedstorage.securestorage.TIMSecureStorage

import dk.jalrolix.phg.device_communication.DeviceCommunicationController
import dk.soldavo.ehealth.futkol.keyService.FUTKeyService
import dk.soldavo.ehealth.futkol.version.VersionAuthenticator

import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.json.JSONException
import org.json.JSONObject

class KOLApplication : Application() {

    /**
     * Assigned in initializeUrls; setDemoMode and setOrientationIsPortrait read it, so neither may
     * run before onCreate has called initializeUrls.
     */
    private lateinit var preferences: SharedPreferences
    private var DEMO_MODE_KEY = "DemoMode"
    private var ORIENTATION_IS_PORTRAIT_KEY = "OrientationIsPortrait"

    /**
     * Loads the stored flags into the companion before installing the change handlers, so this
     * first load only updates the companion fields, without persisting, logging out or rebuilding
     * TIM. A stored true still sets demoModeChanged, because the companion flag starts at false.
     */
    private fun initializeUrls() {
        preferences = getSharedPreferences("preferences", MODE_PRIVATE)

        Companion.setDemoMode(preferences.getBoolean(DEMO_MODE_KEY, false))
        Companion.setOrientationIsPortrait(preferences.getBoolean(ORIENTATION_IS_PORTRAIT_KEY, false))

        // URLs must exist before configureTIM, which reads the discovery and key-server getters
        // that throw while unset.
        configureUrls()

        _demoModeChangeHandler = Consumer<Boolean> {
            setDemoMode(it)
        }

        _orientationChangeHandler = Consumer<Boolean> {
            setOrientationIsPortrait(it)
        }
    }

    /**
     * Reached through the companion handler only when the flag actually changes. Tokens from the
     * old environment are dropped, then the URLs are recomputed, and deliveryTerms is nulled so
     * its getter refetches from the new version-check URL on the next read.
     */
    fun setDemoMode(enabled: Boolean) {
        preferences.edit().putBoolean(DEMO_MODE_KEY, enabled).apply()
        AuthenticationController.logoutAndClearTokenMap()
        configureUrls()
        deliveryTerms = null
        configureTIM()
    }

    fun setOrientationIsPortrait(enabled: Boolean) {
        preferences.edit().putBoolean(ORIENTATION_IS_PORTRAIT_KEY, enabled).apply()
    }

    override fun onCreate() {
        super.onCreate()

        registerActivityLifecycleCallbacks(ActivityLifecycleListener)

        initializeUrls()

        // The device-communication controller returns the host-to-device channel; messages it
        // sends back go to the currently registered dc2host consumer and are dropped while none is
        // registered.
        _host2dc = DeviceCommunicationController.shared.initialize(this, { _dc2host?.accept(it) })
        registerActivityLifecycleCallbacks(DeviceCommunicationController.shared.getActivityLifecycleCallbacks())

        configureTIM()
    }

    /** Configures TIM. Called again whenever demo mode changes.
     */
    private fun configureTIM() {
        // Built from the current discovery URL, so rebuilding after a demo-mode change points
        // authentication at the other environment.
        val config = TIMConfiguration(
            URL(getDiscoveryURL()),
            "nemlogin",
            "YOUR_CLIENT_ID",
            Uri.parse("https://app-config.prod.portal.example/telma/"),
            listOf(
                getOIDScopeOpenID(),
                getOIDScopeProfile(),
                "offline_access"
            ),
            acrValuesSupported = listOf("login")
        )
        val biometricDataDenmark = TIMBiometricData.Builder()
            .title("")
            .subtitle("")
            .description("")
            .build()

        val secureStorage: TIMSecureStorage = TIMEncryptedSharedPreferences(this)
        val logger: TIMEncryptedStorageLogger = FUTLogger()

        // Each call creates a fresh IO coroutine scope and targets the key server picked by
        // configureUrls.
        val keyService: TIMKeyService = FUTKeyService(
            serviceScope = CoroutineScope(Dispatchers.IO),
            baseUrl = getKeyServer(),
            clientName = "YOUR_CLIENT_ID",
            deviceName = "FUTAndroidTablet"
        )

        val encryptionMethod: TIMESEncryptionMethod = TIMESEncryptionMethod.AesGcm
        // Storage chain: shared-preferences storage and the key service feed AES-GCM encrypted
        // storage, which backs the data storage that the auth object uses together with the OpenID
        // controller and the background monitor.
        val encryptedStorage = TIMEncryptedStorage(secureStorage, logger, keyService, encryptionMethod)
        val dataStorage: TIMDataStorage = TIMDataStorageInternal(encryptedStorage, biometricDataDenmark)
        val openIdController: OpenIDConnectController = AppAuthController(config.oidcConfig, applicationContext)
        val backgroundMonitor: TIMAppBackgroundMonitor = FUTAppBackgroundMonitor.newInstance()
        val auth: TIMAuth = TIMAuthInternal(dataStorage, openIdController, backgroundMonitor)

        TIM.configure(dataStorage, auth, null)
    }

    private fun setupDebugMode() {
        // Enable debug mode for WebView
        WebView.setWebContentsDebuggingEnabled(true)
    }

    /**
     * Idle logout: each resume is compared with the time of the last pause of any activity.
     * Because timeWhenPaused starts at object creation, the first resume is measured from that
     * moment.
     */
    object ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {

        private const val MINUTES_BEFORE_IDLE_LOGOUT = 5
        private var timeWhenPaused = System.currentTimeMillis()

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            val timeDiff = System.currentTimeMillis() - timeWhenPaused
            // toMinutes truncates, so a pause at 10:00:00 and a resume at 10:04:59 gives 4 and no
            // logout, while a resume at 10:05:00 gives 5 and logs out.
            val minutesInBackground = TimeUnit.MILLISECONDS.toMinutes(timeDiff)
            if (minutesInBackground >= MINUTES_BEFORE_IDLE_LOGOUT) {
                AuthenticationController.logoutAndClearTokenMap()
                val i = Intent(activity.applicationContext, MainActivity::class.java)
                // Clearing the task removes the existing activities, so the user restarts at
                // MainActivity, which repeats the version check.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(i)
            }
        }
        override fun onActivityPaused(activity: Activity) {
            timeWhenPaused = System.currentTimeMillis()
        }
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}

    }

    /**
     * Writes every message at error level whatever its priority, putting the numeric priority
     * before the text, e.g. "4,message".
     */
    inner class FUTLogger: TIMEncryptedStorageLogger {
        override fun log(priority: Int, tag: String, msg: String, throwable: Throwable?) {
            Log.e(tag, "$priority,$msg", throwable)
        }
    }

    companion object {
        private var discoveryURL : String? = null
        private var keyServer : String? = null
        private var bffUrl : String? = null
        private var versionCheck : String? = null
        var deliveryTerms : String? = null
            /**
             * Lazily fetched: when null, the getter fetches version info and stores the parsed
             * terms. A failed fetch or a missing key leaves it null, so the next read fetches
             * again; assigning null forces a refetch.
             */
            @Throws(InterruptedException::class)
            get() {
                if (field == null) {
                    val versionInfoJSON = VersionAuthenticator.fetchVersionInfo(getVersionCheck())
                    field = setDeliveryTerms(versionInfoJSON)
                }
                return field
            }

        /**
         * Stores nothing itself; it only parses and returns the "delivery-conditions" string, and
         * null input, malformed JSON or a missing key all give null.
         */
        fun setDeliveryTerms(jsonString: String?) : String? {
            if(jsonString != null) {
                try {
                    val jsonObject = JSONObject(jsonString)
                    return jsonObject.getString("delivery-conditions")
                } catch (exception : JSONException) {
                    Log.e(javaClass.enclosingClass.simpleName, "Version info block without delivery terms found")
                    return null
                }
            }
            return null
        }

        private var demoMode = false
        fun getDemoMode(): Boolean {
            return demoMode
        }
        /**
         * Only a real change sets demoModeChanged and calls the handler, so setting the same value
         * twice reconfigures at most once. demoModeChanged stays true until
         * setDemoModeChanged(false) clears it.
         */
        fun setDemoMode(value: Boolean) {
            if (demoMode != value) {
                demoMode = value
                demoModeChanged = true
                _demoModeChangeHandler?.accept(value)
            }
        }

        private var demoModeChanged = false
        fun getDemoModeChanged() : Boolean{
            return demoModeChanged
        }
        fun setDemoModeChanged(value: Boolean) {
            demoModeChanged = value
        }

        private var orientationIsPortrait = false
        fun getOrientationIsPortrait(): Boolean {
            return orientationIsPortrait
        }
        /**
         * Same change-only rule as demo mode; here the handler only persists the value.
         */
        fun setOrientationIsPortrait(value: Boolean) {
            if (orientationIsPortrait != value) {
                orientationIsPortrait = value
                _orientationChangeHandler?.accept(value)
            }
        }

        private var _host2dc : Consumer<String>? = null
        fun host2dc(message: String) {
            _host2dc?.accept(message)
        }

        private var _dc2host : Consumer<String>? = null
        private var _currentSink : Any? = null
        /**
         * A new registration replaces any previous sink and consumer, so only one receives device
         * messages at a time.
         */
        fun registerDc2Host(currentSink: Any, dc2host: Consumer<String>) {
            _currentSink = currentSink
            _dc2host = dc2host
        }
        /**
         * Ignored unless currentSink equals the one registered last, so a replaced sink tearing
         * down cannot detach its successor.
         */
        fun unregisterDc2Host(currentSink: Any) {
            if (_currentSink == currentSink) {
                _currentSink = null
                _dc2host = null
            }
        }

        /**
         * Set in initializeUrls; null before that, so companion setters called earlier only change
         * the fields.
         */
        private var _demoModeChangeHandler : Consumer<Boolean>? = null

        private var _orientationChangeHandler : Consumer<Boolean>? = null

        /**
         * Each URL getter throws until configureUrls has run at least once.
         */
        fun getDiscoveryURL() : String {
            return discoveryURL
                ?: throw UninitializedPropertyAccessException("lateinit property discoveryURL has not been initialized")
        }

        fun getKeyServer() : String {
            return keyServer
                ?: throw UninitializedPropertyAccessException("lateinit property keyServer has not been initialized")
        }

        fun getBffUrl() : String {
            return bffUrl
                ?: throw UninitializedPropertyAccessException("lateinit property bffUrl has not been initialized")
        }

        fun getVersionCheck() : String {
            return versionCheck
                ?: throw UninitializedPropertyAccessException("lateinit property versionCheck has not been initialized")
        }

        /**
         * The system property kol.endpoints (e.g. http://127.0.0.1:8080) points every endpoint at
         * that server, with the given host as the first path segment; unset, the URL stays.
         */
        fun atEndpointSetting(url: String): String =
            System.getProperty("kol.endpoints")?.let { url.replaceFirst("https://", "$it/") } ?: url
    }

    private fun demoSelect(standardValue: String, demoValue: String): String {
        return atEndpointSetting(if (KOLApplication.getDemoMode()) {
            demoValue
        } else {
            standardValue
        })
    }

    /**
     * Rewrites all four URLs from the current demo flag; the discovery and key-server values only
     * reach TIM when configureTIM runs afterwards.
     */
    private fun configureUrls() {
        discoveryURL = demoSelect(
            "https://saml.prod.portal.example",
            "https://saml.test.portal.example"
        )
        keyServer = demoSelect(
            "https://keyservice.prod.portal.example",
            "https://keyservice.test.portal.example"
        )
        bffUrl = demoSelect(
            "https://citizen-bff.prod.portal.example",
            "https://citizen-bff.test.portal.example"
        )
        versionCheck = demoSelect(
            "https://app-config.prod.portal.example/app_config.json",
            "https://app-config.test.portal.example/app_config.json"
        )
    }
}
