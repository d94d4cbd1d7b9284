package com.lanlalor.btmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.os.Looper;
import android.webkit.WebView;

import dk.jalrolix.phg.device_communication.DeviceCommunicationController;
import dk.jalrolix.phg.device_communication.DeviceCommunicationService;
import dk.soldavo.ehealth.futkol.AppLaunch;
import dk.soldavo.ehealth.futkol.KOLApplication;
import dk.soldavo.ehealth.futkol.R;
import dk.soldavo.ehealth.futkol.webview.WebViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.HealthDevice;

/** The web page of the device jobs: requests go in through KOLApplication.host2dc, dc2host messages come out. */
public class DevicePage {
    public final Application app = RuntimeEnvironment.getApplication();
    public final WebViewActivity activity;
    private final WebView web;
    private final List<JSONObject> messages = new ArrayList<>();
    private String lastScript;
    private int requests;
    private ServiceController<DeviceCommunicationService> service;

    /** A tablet with Bluetooth LE on and permitted; the app's test hooks skip the link encryption check and drop an earlier test's adapter. */
    public DevicePage() throws Exception {
        ContinuaHandlerThread.isUnitTesting = true;
        BtManager.setBluetoothAdpater(BluetoothAdapter.getDefaultAdapter());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = AppLaunch.openPage().get();
        web = activity.findViewById(R.id.main_web_view);
    }

    /** These devices are paired, associated and in the app's stored device list, as after their setup. */
    public void whitelist(HealthDevice... devices) throws Exception {
        store(entries(devices));
    }

    public JSONArray entries(HealthDevice... devices) throws Exception {
        JSONArray entries = new JSONArray();
        for (HealthDevice d : devices) {
            d.bonded().associate(app);
            entries.put(entry(d.address, d.name, d.systemId, d.kind.specialization, d.kind.service.toString())
                    .put("manufacturer", d.manufacturer).put("modelNumber", d.model).put("serialNumber", d.serial));
        }
        return entries;
    }

    public void associate(String address) {
        shadowOf(app.getSystemService(CompanionDeviceManager.class)).addAssociation(new AssociationInfo.Builder(99, 0, app.getPackageName())
                .setDeviceMacAddress(MacAddress.fromString(address)).build());
    }

    public static JSONObject entry(String address, String name, String systemId, long specialization, String service) throws Exception {
        return new JSONObject().put("address", address).put("name", name).put("transport", 3).put("systemId", systemId)
                .put("specSize", 1).put("specializations", new JSONArray().put(new JSONObject().put("specialization", specialization).put("version", 0)))
                .put("uuidSize", 1).put("services", new JSONArray().put(service)).put("pairedState", true).put("pairable", 2);
    }

    /** Writes the app's device list and loads it as the app does before its first device request. */
    public void store(JSONArray entries) throws Exception {
        Files.writeString(new File(app.getFilesDir(), "phdInfoFile").toPath(),
                new JSONObject().put("entrySize", entries.length()).put("entries", entries).toString());
        new BtManager(app, false, false, true).close();
    }

    /** Sends a request as the page does and returns the RESPONSE to it. */
    public JSONObject request(String name, String args) throws Exception {
        return response(send(name, args));
    }

    /** Sends a request as the page does; returns its requestId. */
    public String send(String name, String args) {
        String id = "r" + ++requests;
        KOLApplication.Companion.host2dc("{\"messageType\":\"REQUEST\",\"name\":\"" + name + "\",\"requestId\":\"" + id + "\",\"args\":" + args + "}");
        return id;
    }

    public JSONObject response(String id) throws Exception {
        return receive(m -> "RESPONSE".equals(m.optString("messageType")) && id.equals(m.optString("requestId")));
    }

    /** The next dc2host message the page gets that matches, waiting up to 5 s. */
    public JSONObject receive(Predicate<JSONObject> wanted) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        do {
            drain();
            for (Iterator<JSONObject> it = messages.iterator(); it.hasNext(); ) {
                JSONObject m = it.next();
                if (wanted.test(m)) {
                    it.remove();
                    return m;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        fail("no such message to the page; got " + messages);
        return null;
    }

    /** Runs the main looper's due tasks one by one, so every script the page is given is seen. */
    private void drain() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script != lastScript && script.startsWith("dc2host('")) {
                lastScript = script;
                messages.add(new JSONObject(new String(Base64.getDecoder().decode(script.substring(9, script.length() - 3)), StandardCharsets.UTF_8)));
            }
        }
    }

    /** Waits up to 5 s, running the main looper, until the condition holds. */
    public void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 5 s");
            }
            drain();
            Thread.sleep(10);
        }
    }

    /** Delivers the app's latest startService to DeviceCommunicationService, as Android does. */
    public DeviceCommunicationService startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(DeviceCommunicationService.class.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        service = service == null ? Robolectric.buildService(DeviceCommunicationService.class, intent).create()
                : service.withIntent(intent);
        return service.startCommand(0, ++requests).get();
    }

    /** Stops what a test left running: the service, the page and a device manager session. */
    public void close() {
        if (service != null) {
            service.destroy();
        }
        activity.finish();
        DeviceCommunicationController.shared.endDeviceManagerSession();
    }
}
