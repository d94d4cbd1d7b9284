/*
 * Robolectric tests that drive the bridge the page uses. The bridge is the WebViewInterface
 * registered as "Android" on the landscape activity that MainActivity opens, and it talks to stubs
 * for app config, key service and BFF. openApp builds MainActivity and the page afresh, replacing
 * the fields each time. signIn answers the sign-in activity with its redirect URI carrying a sub
 * parameter, then waits until TIM holds that user's refresh token and the page shows create-pin.
 * Work on other threads is awaited by alternating main-looper idles with short sleeps. Answers are
 * read from the last handleResponse script evaluated in the WebView.
 */
package dk.soldavo.ehealth.futkol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.browser.customtabs.CustomTabsIntent;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.obnefen.timandroid.TIM;
import com.obnefen.timandroid.TIMAuth;
import com.obnefen.timandroid.helpers.JWT;

import dk.jalrolix.phg.device_communication.DeviceCommunicationController;
import dk.soldavo.ehealth.futkol.webview.WebViewActivity;
import dk.soldavo.ehealth.futkol.webview.WebViewActivityLandscape;
import dk.soldavo.ehealth.futkol.webview.WebViewActivityPortrait;
import dk.soldavo.ehealth.futkol.webview.WebViewInterface;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppConfigServer;
import stubs.BffServer;
import stubs.KeyServiceServer;
import stubs.LocalServer;

/** The page's jobs through the Android bridge of the WebViewActivity the app opens. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * awaitPage appends a hash route to this; "" stands for the root page.
     */
    private static final String INDEX = "file:///android_asset/build/index.html";
    private static LocalServer server;
    /**
     * Replaced on every openApp, so a test that reopens the app then uses the new page, WebView
     * and bridge.
     */
    private ActivityController<WebViewActivityLandscape> page;
    private WebView web;
    private WebViewInterface bridge;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new LocalServer();
        Path appConfig = Files.createTempFile("app_config", ".json");
        appConfig.toFile().deleteOnExit();
        // A minimum and recommended-minimum of 1.0.0 with an empty blacklist let MainActivity go
        // straight on to the page.
        Files.writeString(appConfig, "{\"delivery-conditions\":\"https://terms.example/delivery\","
                + "\"android\":{\"minimum\":\"1.0.0\",\"recommended-minimum\":\"1.0.0\",\"blacklist\":[]}}");
        AppConfigServer.register(server, appConfig);
        KeyServiceServer.register(server);
        BffServer.register(server);
        System.setProperty("kol.endpoints", server.url());
    }

    @AfterClass
    public static void stopServers() {
        server.close();
    }

    @After
    public void signOut() {
        // Resets the unavailable flag and drops tokens so the next test starts signed out with a
        // working key service.
        KeyServiceServer.unavailable = false;
        AuthenticationController.INSTANCE.logoutAndClearTokenMap();
    }

    /** Starts the app at MainActivity and opens the page it starts. */
    private void openApp() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // No dialog is expected, so the next started activity is the page itself.
        page = Robolectric.buildActivity(WebViewActivityLandscape.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        web = page.get().findViewById(R.id.main_web_view);
        bridge = (WebViewInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (key service and BFF calls run on other threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles once before the first check, then loops at most 500 times, sleeping 10 ms and
        // idling each time (about 5 s in total) before asserting.
        idle();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitPage(String path) throws InterruptedException {
        await(() -> (INDEX + path).equals(shadowOf(web).getLastLoadedUrl()));
    }

    /** Waits for the login error alert with that message and presses its button. */
    private void awaitAlert(int message) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.get().getString(message), shadowOf(alert).getMessage().toString());
        // Reset before clicking, so a later awaitAlert waits for a new dialog instead of finding
        // this one again.
        ShadowAlertDialog.reset();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The JSON the page's handleResponse receives for that request. */
    private JsonObject awaitResponse(String requestId) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        JsonObject[] response = new JsonObject[1];
        await(() -> {
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // Only the last evaluated script is inspected; any other script makes the condition
            // false for this round.
            if (script == null || !script.startsWith("handleResponse('")) return false;
            // substring(16, length - 3) drops the 16-character prefix handleResponse(' and the
            // last three characters, leaving Base64 that decodes as UTF-8 JSON.
            response[0] = Json.parse(decode(script.substring(16, script.length() - 3), Base64.getDecoder())).asObject();
            // A response for another request id keeps the wait going.
            return requestId.equals(response[0].getString("requestId", null));
        });
        return response[0];
    }

    private static String decode(String base64, Base64.Decoder decoder) {
        return new String(decoder.decode(base64), StandardCharsets.UTF_8);
    }

    private static JsonObject claims(String jwt) {
        // Takes the middle, dot-separated part of the JWT and decodes it with the URL-safe Base64
        // alphabet; the signature is not checked.
        return Json.parse(decode(jwt.split("\\.")[1], Base64.getUrlDecoder())).asObject();
    }

    private static String signedInUser() {
        JWT refreshToken = TIM.INSTANCE.getAuth().getRefreshToken();
        // null when TIM holds no refresh token, meaning nobody is signed in.
        return refreshToken == null ? null : refreshToken.getUserId();
    }

    /** register, then the sign-in page's result for that user. */
    private void signIn(String user) throws InterruptedException {
        // register starts the sign-in activity for a result. Its data URI carries the redirect_uri
        // that the answer below is built from.
        bridge.register("r");
        await(() -> shadowOf(page.get()).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        Uri redirect = Uri.parse(login.getData().getQueryParameter("redirect_uri"));
        shadowOf(page.get()).receiveResult(login, Activity.RESULT_OK,
                new Intent().setData(redirect.buildUpon().appendQueryParameter("sub", user).build()));
        // Both conditions are needed: TIM must hold this user's token, and the page must have
        // moved on to create-pin.
        await(() -> user.equals(signedInUser()) && (INDEX + "#/create-pin").equals(shadowOf(web).getLastLoadedUrl()));
    }

    private void setPin(String pin) throws InterruptedException {
        bridge.setPin(pin, "s");
        awaitPage("");
    }

    @Test
    public void registerSignsInAndLoadsCreatePin() throws Exception {
        openApp();
        awaitPage("#/welcome");
        signIn("user-1");
    }

    @Test
    public void setPinKeepsOnlyThatUserAndLoadsRoot() throws Exception {
        openApp();
        // After signing in two users one after the other, only user-1 is left in storage. A
        // restarted app with a stored user opens at the login route.
        signIn("user-0");
        setPin("1111");
        signIn("user-1");
        setPin("1234");
        assertEquals(Set.of("user-1"), TIM.INSTANCE.getStorage().getAvailableUserIds());

        openApp();
        awaitPage("#/login");
    }

    @Test
    public void logoutDropsTokensPinLoginSignsInAgainResetPinLoadsWelcome() throws Exception {
        openApp();
        signIn("user-1");
        setPin("1234");
        // Logout shows login and drops the token. A PIN login with the same PIN signs user-1 in
        // again and loads the root. resetPIN returns to welcome.
        bridge.logout("l");
        awaitPage("#/login");
        assertNull(signedInUser());

        bridge.pinLogin("1234", "p");
        awaitPage("");
        assertEquals("user-1", signedInUser());

        bridge.resetPIN("r");
        awaitPage("#/welcome");
    }

    @Test
    public void dataRequestsAnswerThroughHandleResponse() throws Exception {
        openApp();
        signIn("user-1");

        bridge.dataRequest("token", "", "t1");
        // The token payload is a JWT whose sub claim is the signed-in user. The episode variant
        // also carries the episodeOfCareId from its JSON parameters.
        assertEquals("user-1", claims(awaitResponse("t1").getString("payload", null)).getString("sub", null));

        bridge.dataRequest("tokenWithEpisodeOfCare", "{\"episodeOfCareId\":\"eoc-7\"}", "t2");
        JsonObject episodeToken = claims(awaitResponse("t2").getString("payload", null));
        assertEquals("eoc-7", episodeToken.getString("episodeOfCareId", null));
        assertEquals("user-1", episodeToken.getString("sub", null));

        bridge.dataRequest("configuration", "", "c1");
        JsonObject configuration = awaitResponse("c1").get("payload").asObject();
        // The configuration payload points apiUrl at the stub server's prod BFF path, next to font
        // scale, version, build number and locale.
        assertEquals(server.url() + "/citizen-bff.prod.portal.example", configuration.getString("apiUrl", null));
        assertEquals(1.0, configuration.getDouble("fontScale", 0), 0);
        assertEquals("1.22.0", configuration.getString("version", null));
        assertEquals(3512, configuration.getInt("buildNumber", 0));
        assertEquals("en", configuration.getString("locale", null));

        bridge.dataRequest("availableDevices", "", "a1");
        // No devices are paired in this test, so the list is empty.
        assertTrue(awaitResponse("a1").get("payload").asArray().isEmpty());
    }

    @Test
    public void navigateOpensPagesInTheStoredOrientation() throws Exception {
        openApp();
        // With landscape stored, navigate starts the landscape activity, which loads INDEX plus
        // the route; navigateBack on it finishes that activity.
        bridge.navigate("#/measurements", "{}", "n");
        Intent next = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(WebViewActivityLandscape.class.getName(), next.getComponent().getClassName());
        WebViewActivity opened = Robolectric.buildActivity(WebViewActivityLandscape.class, next).setup().get();
        idle();
        WebView openedWeb = opened.findViewById(R.id.main_web_view);
        assertEquals(INDEX + "#/measurements", shadowOf(openedWeb).getLastLoadedUrl());
        ((WebViewInterface) shadowOf(openedWeb).getJavascriptInterface("Android")).navigateBack("b");
        assertTrue(opened.isFinishing());

        // setOrientation(true) stores OrientationIsPortrait in "preferences" and requests
        // sensor-portrait on the current page, so the next navigate starts the portrait activity.
        bridge.setOrientation(true, "o");
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).getBoolean("OrientationIsPortrait", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.get().getRequestedOrientation());
        bridge.navigate("#/measurements", "{}", "n");
        assertEquals(WebViewActivityPortrait.class.getName(), shadowOf(page.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deliveryTermsOpensACustomTab() {
        openApp();
        // Opens the delivery-conditions URL from the config as a VIEW intent; EXTRA_SESSION marks
        // it as a Custom Tabs intent.
        bridge.deliveryTerms("d");
        Intent tab = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://terms.example/delivery"), tab.getData());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    /** Pauses the page as if that long ago (the app reads the real clock, not Robolectric's). */
    private void pausedFor(Duration idle) throws ReflectiveOperationException {
        page.pause();
        // The field is static, so setLong takes null; it is set after page.pause() so that it
        // overwrites the time the pause just recorded.
        Field timeWhenPaused = KOLApplication.ActivityLifecycleListener.class.getDeclaredField("timeWhenPaused");
        timeWhenPaused.setAccessible(true);
        timeWhenPaused.setLong(null, System.currentTimeMillis() - idle.toMillis());
    }

    @Test
    public void fiveIdleMinutesLogOutAndRestartAtMain() throws Exception {
        openApp();
        signIn("user-1");
        // Clears earlier starts so that the checks below see only what resume starts.
        shadowOf(page.get()).clearNextStartedActivities();

        // At 5 minutes minus 1 second, nothing restarts and the user stays signed in. At exactly 5
        // minutes, MainActivity restarts with NEW_TASK|CLEAR_TASK and the token is gone, so the
        // limit includes 5 minutes.
        pausedFor(Duration.ofMinutes(5).minusSeconds(1));
        page.resume();
        assertNull(shadowOf(page.get()).getNextStartedActivity());
        assertEquals("user-1", signedInUser());

        pausedFor(Duration.ofMinutes(5));
        page.resume();
        Intent restart = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertNull(signedInUser());
        page.pause(); // a fresh pause time, so the next test's first resume is not idle
    }

    @Test
    public void demoModeSwitchesEndpointsReconfiguresTimAndLoadsWelcome() throws Exception {
        openApp();
        signIn("user-1");
        // Kept so the test can check that demo mode replaced TIM's auth object and cleared the old
        // one's refresh token.
        TIMAuth before = TIM.INSTANCE.getAuth();
        page.pause();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // DeviceSetupActivity is built while the BLE feature is reported present;
        // try-with-resources closes its controller.
        try (ActivityController<DeviceSetupActivity> setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup()) {
            ((CheckBox) setup.get().findViewById(R.id.demoMode)).performClick();

            // Demo mode is stored, and each endpoint switches to its test path under the stub
            // server.
            assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).getBoolean("DemoMode", false));
            assertNull(before.getRefreshToken());
            assertNotSame(before, TIM.INSTANCE.getAuth());
            KOLApplication.Companion app = KOLApplication.Companion;
            assertEquals(server.url() + "/saml.test.portal.example", app.getDiscoveryURL());
            assertEquals(server.url() + "/keyservice.test.portal.example", app.getKeyServer());
            assertEquals(server.url() + "/citizen-bff.test.portal.example", app.getBffUrl());
            assertEquals(server.url() + "/app-config.test.portal.example/app_config.json", app.getVersionCheck());

            // After resuming, the page shows welcome, and a new register sends sign-in to the test
            // discovery path.
            page.resume();
            awaitPage("#/welcome");
            bridge.register("r");
            await(() -> shadowOf(page.get()).peekNextStartedActivityForResult() != null);
            assertTrue(shadowOf(page.get()).getNextStartedActivityForResult().intent.getDataString()
                    .startsWith(server.url() + "/saml.test.portal.example/"));
        } finally {
            // Ends the session and clears both demo flags, so later tests see the prod endpoints
            // again, as the configuration test expects.
            DeviceCommunicationController.shared.endDeviceManagerSession();
            KOLApplication.Companion.setDemoMode(false);
            KOLApplication.Companion.setDemoModeChanged(false);
        }
    }

    @Test
    public void setPinFailureAlertsAndLoadsWelcome() throws Exception {
        openApp();
        signIn("user-1");
        // With the key service down, setPin shows login_error_create, returns to welcome and
        // leaves no stored user.
        KeyServiceServer.unavailable = true;
        bridge.setPin("1234", "s");
        awaitAlert(R.string.login_error_create);
        awaitPage("#/welcome");
        assertTrue(TIM.INSTANCE.getStorage().getAvailableUserIds().isEmpty());
    }

    @Test
    public void wrongPinKeepsThePageUntilTheKeyLocks() throws Exception {
        openApp();
        signIn("user-1");
        setPin("1234");
        bridge.logout("l");
        awaitPage("#/login");

        // Each of three wrong PINs shows the wrong-PIN alert, reloads the page once more and stays
        // on login. Even the right PIN then meets login_error_key_locked, returns to welcome and
        // signs the user out.
        for (int attempt = 1; attempt <= 3; attempt++) {
            bridge.pinLogin("0000", "p");
            awaitAlert(R.string.login_error_wrong_pin);
            assertEquals(attempt, shadowOf(web).getReloadInvocations());
            assertEquals(INDEX + "#/login", shadowOf(web).getLastLoadedUrl());
        }
        bridge.pinLogin("1234", "p");
        awaitAlert(R.string.login_error_key_locked);
        awaitPage("#/welcome");
        assertNull(signedInUser());
    }

    @Test
    public void pinLoginWithoutStoredUserAlerts() throws Exception {
        openApp();
        // With no stored user, pinLogin alerts with login_error_no_user and goes back to welcome.
        bridge.pinLogin("1234", "p");
        awaitAlert(R.string.login_error_no_user);
        awaitPage("#/welcome");
    }

    @Test
    public void episodeTokenOfAnotherUserShowsTheLogoutAlert() throws Exception {
        openApp();
        signIn("user-1");
        // user-1 first gets a token for episode eoc-7; then user-2, signed in on the same app,
        // asks for the same episode, which raises the token alert, signs out and loads welcome.
        bridge.dataRequest("tokenWithEpisodeOfCare", "{\"episodeOfCareId\":\"eoc-7\"}", "t1");
        awaitResponse("t1");

        signIn("user-2");
        bridge.dataRequest("tokenWithEpisodeOfCare", "{\"episodeOfCareId\":\"eoc-7\"}", "t2");
        awaitAlert(R.string.login_error_token_currupted_reregistration_needed);
        assertNull(signedInUser());
        awaitPage("#/welcome");
    }
}
