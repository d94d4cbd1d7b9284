/*
 * Tests that start the app at MainActivity while a stub server serves a temporary app_config.json,
 * which each case rewrites before the start. They check which version-check outcome follows: the
 * page opens directly, a will-expire dialog whose negative button opens the page, or an expired
 * dialog whose negative button closes the app. A further test checks that the opened page has the
 * Android bridge and that a device request's answer reaches the WebView as dc2host script.
 */
package dk.soldavo.ehealth.futkol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import dk.soldavo.ehealth.futkol.webview.WebViewActivityLandscape;
import dk.soldavo.ehealth.futkol.webview.WebViewActivityPortrait;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppConfigServer;
import stubs.LocalServer;

/** The app as Android starts it: KOLApplication, then MainActivity's version check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static LocalServer server;
    private static Path appConfig;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new LocalServer();
        // Starts as an empty temporary file that appConfig(...) rewrites; kol.endpoints is set
        // here, before the Application reads it.
        appConfig = Files.createTempFile("app_config", ".json");
        AppConfigServer.register(server, appConfig);
        System.setProperty("kol.endpoints", server.url());
    }

    @AfterClass
    public static void stopServers() {
        server.close();
    }

    /**
     * Writes the config JSON. The blacklist argument is pasted in as raw array contents:
     * "\"1.21.0\"" gives ["1.21.0"], and "" gives an empty array.
     */
    private static void appConfig(String minimum, String recommended, String blacklist) throws Exception {
        Files.writeString(appConfig, "{\"delivery-conditions\":\"https://terms.example/\",\"android\":{\"minimum\":\""
                + minimum + "\",\"recommended-minimum\":\"" + recommended + "\",\"blacklist\":[" + blacklist + "]}}");
    }

    /** Starts MainActivity and returns the activity it starts next, or null. */
    private static Intent startMain(Activity[] main) {
        // The array carries the built activity back to the caller, while the return value is the
        // intent it started, or null when it started none.
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main[0]).getNextStartedActivity();
    }

    private static WebView openPage(Class<? extends Activity> type, Intent intent) {
        // Fails if MainActivity started a different activity class than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page.findViewById(R.id.main_web_view);
    }

    @Test
    public void versionCheckDecidesWhetherThePageOpens() throws Exception {
        Activity[] main = new Activity[1];
        // Minimum and recommended-minimum of 1.0.0 with a blacklist of only 1.21.0 let the page
        // open straight at the welcome route; the delivery terms are read from the same config.
        appConfig("1.0.0", "1.0.0", "\"1.21.0\"");
        WebView web = openPage(WebViewActivityLandscape.class, startMain(main));
        assertEquals("file:///android_asset/build/index.html#/welcome", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://terms.example/", KOLApplication.Companion.getDeliveryTerms());

        // Raising only recommended-minimum to 1.23.0 starts nothing at first, shows
        // version_will_expire, and opens the page once the negative button is pressed.
        appConfig("1.0.0", "1.23.0", "");
        assertEquals(null, startMain(main));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main[0].getString(R.string.version_will_expire), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        openPage(WebViewActivityLandscape.class, shadowOf(main[0]).getNextStartedActivity());

        // Two expired cases: minimum 1.23.0, or 1.22.0 on the blacklist. In each case
        // version_expired is shown, and its negative button finishes MainActivity without starting
        // anything.
        for (String[] expired : new String[][] {{"1.23.0", "1.23.0", ""}, {"1.0.0", "1.0.0", "\"1.22.0\""}}) {
            appConfig(expired[0], expired[1], expired[2]);
            assertEquals(null, startMain(main));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main[0].getString(R.string.version_expired), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main[0].isFinishing());
            assertEquals(null, shadowOf(main[0]).getNextStartedActivity());
        }

        // Even with the config file deleted, the page still opens.
        Files.delete(appConfig);
        openPage(WebViewActivityLandscape.class, startMain(main));
    }

    @Test
    public void pageOpensWithTheBridgeAndTheDeviceSink() throws Exception {
        appConfig("1.0.0", "1.0.0", "");
        // With portrait stored, MainActivity starts the portrait activity; openPage asserts that
        // class.
        KOLApplication.Companion.setOrientationIsPortrait(true);
        WebView web = openPage(WebViewActivityPortrait.class, startMain(new Activity[1]));
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));

        // An unknown request name still gets an answer, and that answer is evaluated in the
        // WebView as a dc2host(' call.
        KOLApplication.Companion.host2dc("{\"messageType\":\"REQUEST\",\"name\":\"noSuchRequest\",\"requestId\":\"r1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("dc2host('"));
    }
}
