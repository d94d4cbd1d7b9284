/*
 * Checks device setup launched from the web page's bleSetup call: a password dialog, companion
 * device discovery in DeviceSetupActivity, the whitelist row for a chosen device, and its remove
 * button. A device chosen through the companion device manager is bonded, associated and shown
 * with its icons and texts; removing it clears the row, the bond and the association. A second
 * test checks that discovery asks with three device filters, logs a failed bond, and registers a
 * new callback after the activity is stopped and started again.
 */
package dk.jalrolix.phg.device_communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanlalor.btmanager.DevicePage;

import dk.soldavo.ehealth.futkol.AppLaunch;
import dk.soldavo.ehealth.futkol.DeviceSetupActivity;
import dk.soldavo.ehealth.futkol.R;
import dk.soldavo.ehealth.futkol.webview.WebViewInterface;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.HealthDevice;
import stubs.LocalServer;

/** Device setup from the page's bleSetup: the password, DeviceSetupActivity's discovery, rows and removal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HealthDevice.Radio.class)
public class DeviceSetupTest {
    private static LocalServer server;
    private DevicePage page;
    private CompanionDeviceManager cdm;

    @BeforeClass
    public static void startServers() throws Exception {
        server = AppLaunch.startServers();
    }

    @AfterClass
    public static void stopServers() {
        server.close();
    }

    @Before
    public void openPage() throws Exception {
        page = new DevicePage();
        // The app's companion device manager, read for associations and for the last discovery
        // request.
        cdm = page.app.getSystemService(CompanionDeviceManager.class);
    }

    @After
    public void closePage() {
        page.close();
    }

    /**
     * Types the password into the latest dialog's edit field, confirms, runs pending main-looper
     * work, and returns whichever dialog is then the latest, which is an error dialog after a
     * wrong password.
     */
    private static AlertDialog enter(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(int id) {
        return page.app.getString(id);
    }

    /**
     * Returns the resource id the row's ImageView drawable was made from, so icons can be compared
     * by id.
     */
    private static int icon(TableRow row, int column) {
        return shadowOf(((ImageView) row.getChildAt(column)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bleSetupAddsAChosenDeviceAndItsRemoveButtonRemovesIt() throws Exception {
        // Calls bleSetup on the object registered under the name Android, as page script would.
        WebView web = page.activity.findViewById(R.id.main_web_view);
        ((WebViewInterface) shadowOf(web).getJavascriptInterface("Android")).bleSetup("u1");
        // The rejected entry differs from the accepted one only in letter case, so the check is
        // case-sensitive.
        AlertDialog wrong = enter("telma");
        assertEquals(text(R.string.error_wrong_password_message), shadowOf(wrong).getMessage().toString());
        // Dismissing the error brings up a new password dialog, which the next enter call fills
        // in.
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enter("Telma");
        // The correct password starts DeviceSetupActivity, and its intent is reused to build the
        // activity.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(DeviceSetupActivity.class.getName(), intent.getComponent().getClassName());

        try (ActivityController<DeviceSetupActivity> setup = Robolectric.buildActivity(DeviceSetupActivity.class, intent).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            HealthDevice bp = new HealthDevice(HealthDevice.Kind.BLOOD_PRESSURE, "C4:7C:8D:6A:00:11", "BP7000");
            bp.choose(page.app);
            TableLayout table = setup.get().findViewById(R.id.whitelistTable);
            // Waits for one row whose column 1 shows the online presence icon.
            page.await(() -> table.getChildCount() == 1
                    && icon((TableRow) table.getChildAt(0), 1) == android.R.drawable.presence_online);
            TableRow row = (TableRow) table.getChildAt(0);
            // Row columns are the specialization icon, presence, manufacturer and model,
            // specialization and serial, and the remove button.
            assertEquals(com.lanlalor.btmanager.R.drawable.blood_pressure, icon(row, 0));
            assertEquals(text(R.string.manufacturer_title) + ": Stand-in Medical\n" + text(R.string.model_title) + ": BP7000-1",
                    ((TextView) row.getChildAt(2)).getText().toString());
            // The serial is SN followed by the device address without colons.
            assertEquals(text(R.string.specialization_title) + ": " + text(R.string.specialization_bp) + "\n"
                    + text(R.string.serial_number_title) + ": SNC47C8D6A0011", ((TextView) row.getChildAt(3)).getText().toString());
            assertEquals(BluetoothDevice.BOND_BONDED, bp.device.getBondState());
            assertEquals(1, cdm.getMyAssociations().size());

            // Removing unbonds the device and drops its association as well as its row.
            row.getChildAt(4).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, table.getChildCount());
            assertEquals(BluetoothDevice.BOND_NONE, bp.device.getBondState());
            assertTrue(cdm.getMyAssociations().isEmpty());
        }
    }

    @Test
    public void discoveryRunsWhileStartedAndReportsErrorsToItsCallback() throws Exception {
        try (ActivityController<DeviceSetupActivity> setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            // Discovery asks the companion device manager with three device filters.
            assertEquals(3, shadowOf(cdm).getLastAssociationRequest().getDeviceFilters().size());
            // A scale that refuses to bond ends in a log line instead of a row.
            new HealthDevice(HealthDevice.Kind.WEIGHT_SCALE, "C4:7C:8D:6A:00:12", "Scale5").refusingToBond().choose(page.app);
            page.await(() -> ShadowLog.getLogsForTag("DeviceSetupActivity").stream().anyMatch(l -> l.msg.equals("Bonding Failed - Scale5")));

            // Stopping and restarting the activity begins discovery again with a different
            // callback object.
            Object discovery = shadowOf(cdm).getLastAssociationCallback();
            setup.pause().stop().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(discovery, shadowOf(cdm).getLastAssociationCallback());
        }
    }
}
