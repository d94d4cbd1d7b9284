package dk.soldavo.ehealth.futkol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import dk.soldavo.ehealth.futkol.webview.WebViewActivity;

import java.io.IOException;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.AppConfigServer;
import stubs.LocalServer;

/** Starts the app as Android does: MainActivity's version check first, then the page it opens. */
public final class AppLaunch {
    private AppLaunch() {
    }

    /**
     * A LocalServer serving stubs/app_config.json, with which this version passes the version
     * check, and kol.endpoints pointing at it. Call before the Application is made (@BeforeClass).
     */
    public static LocalServer startServers() throws IOException {
        LocalServer server = new LocalServer();
        AppConfigServer.register(server, Path.of("stubs/app_config.json").toAbsolutePath());
        System.setProperty("kol.endpoints", server.url());
        return server;
    }

    /** MainActivity checks the version and starts the page (landscape or portrait as stored) for a result. */
    public static ActivityController<? extends WebViewActivity> openPage() throws ClassNotFoundException {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<? extends WebViewActivity> controller = Robolectric.buildActivity(
                Class.forName(page.getComponent().getClassName()).asSubclass(WebViewActivity.class), page).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
