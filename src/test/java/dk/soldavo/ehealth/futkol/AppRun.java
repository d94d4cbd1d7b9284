/*
 * Starts the app at MainActivity against stub servers for app config, key service, BFF, FHIR and a
 * conference room. It then follows every activity that gets started, printing each activity's
 * class and the URL its WebView last loaded. If the version check raises a dialog, the dialog's
 * message is printed, the dialog is saved as the screen and its negative button is pressed. The
 * last screen is saved only when the app goes on past such a dialog, so a closing app leaves the
 * dialog image as the saved file.
 */
package dk.soldavo.ehealth.futkol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppConfigServer;
import stubs.BffServer;
import stubs.ConferenceServer;
import stubs.FhirServer;
import stubs.KeyServiceServer;
import stubs.LocalServer;

/**
 * Starts the app as Android does, against the stubs/ servers, follows the screens that open and
 * prints what they show; saves the last screen as a PNG. Not part of the test suite: README
 * gives the command (-Dapp.config picks the app_config.json to serve).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    private static LocalServer server;

    /** Before the Application is created, so that it reads kol.endpoints. */
    @BeforeClass
    public static void startServers() throws Exception {
        // The default path is relative to the working directory. It is made absolute so the
        // printed path and the served file do not depend on where the path is later resolved.
        Path appConfig = Path.of(System.getProperty("app.config", "stubs/app_config.json")).toAbsolutePath();
        server = new LocalServer();
        AppConfigServer.register(server, appConfig);
        KeyServiceServer.register(server);
        BffServer.register(server);
        FhirServer.register(server);
        new ConferenceServer(server, "video.example").room("room", "1234");
        // Set only after every handler is registered and before the Application is created, which
        // reads it.
        System.setProperty("kol.endpoints", server.url());
        System.out.println("servers: " + server.url() + ", app_config.json from " + appConfig);
    }

    @AfterClass
    public static void stopServers() {
        server.close();
    }

    @Test
    public void run() throws Exception {
        // visible() attaches the window, so its decor view can be measured and drawn by save.
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View shown = show(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog exists here only if MainActivity's version check raised one.
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
            shown = dialog.getWindow().getDecorView();
            save(shown);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // "the app closes" means MainActivity is finishing and has started no activity.
            System.out.println(screen.isFinishing() && shadowOf(screen).peekNextStartedActivity() == null
                    ? "the app closes" : "dialog dismissed");
        }
        Intent next;
        // Drains the started activities one at a time, building each from the intent that started
        // it, until none is left.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().visible().get();
            shown = show(screen);
        }
        // When the dialog closed the app, the image saved from the dialog stays the final screen.
        if (dialog == null || !screen.isFinishing()) save(shown);
    }

    private static View show(Activity activity) {
        // Idles first so that work posted during setup, such as loading the page, has run before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity: " + activity.getClass().getName());
        WebView web = activity.findViewById(R.id.main_web_view);
        if (web != null) System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        return activity.getWindow().getDecorView();
    }

    private static void save(View root) throws Exception {
        // Lays out the view tree at exactly 1280×800 and draws it into an ARGB bitmap of the same
        // size.
        int w = 1280, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Every save writes to the same file, so only the last screen saved remains; mkdirs
        // creates target/ if it is missing.
        File out = new File("target/app-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen saved: " + out);
    }
}
