/*
 * Drives the whole video path in Robolectric: a call is requested through the page's "Android"
 * JavaScript interface, the resulting intent is checked to name VideoRoomActivity, that activity
 * is built from the intent, and each test then watches its views while the stub conference server
 * records requests and participants. The servers start once for the class, and the tests share the
 * single room "room" with pin "1234". Each test that joins must therefore leave and wait until
 * "Patient" is gone, or the next test's participant counts would be off. Waiting polls with the
 * main looper idled in between, so work posted to the main thread actually runs.
 */
package dk.soldavo.ehealth.futkol.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import dk.soldavo.ehealth.futkol.AppLaunch;
import com.obnefen.webrtclib.pexip.view.PexipRemoteCallWithLocalStreamLifecycleContainer;

import dk.soldavo.ehealth.futkol.R;
import dk.soldavo.ehealth.futkol.webview.WebViewActivity;
import dk.soldavo.ehealth.futkol.webview.WebViewInterface;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.SurfaceViewRenderer;

import stubs.ConferenceServer;
import stubs.LocalServer;

/** A video call as the page starts it, against the local conference server. */
@RunWith(RobolectricTestRunner.class)
public class VideoRoomActivityTest {
    /**
     * Shared by all tests; opened once in startServers and closed in stopServers.
     */
    private static LocalServer server;
    /**
     * The room is created only once, so its participant list carries over from one test to the
     * next.
     */
    private static ConferenceServer conference;

    @BeforeClass
    public static void startServers() throws Exception {
        server = AppLaunch.startServers();
        conference = new ConferenceServer(server, "video.example");
        // The only room defined. "nosuchroom" is left undefined, so its token request gets 404,
        // and pin "0000" gets 403 in the failure test.
        conference.room("room", "1234");
    }

    @AfterClass
    public static void stopServers() {
        server.close();
    }

    /**
     * Polls done until it is true and fails with "timed out" once millis have passed. Each round
     * runs the main looper's pending tasks and sleeps 10 ms, so 5000 ms allows roughly 500 rounds.
     */
    private static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Without idling, callbacks posted to the main thread would never run under
            // Robolectric's paused looper, and done would stay false.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The page asks for a call; returns what it starts, or null. Null answers: the permissions were granted beforehand. */
    private static Intent requestVideo(String vmrUri, String pin, int[] answers) throws Exception {
        boolean grant = answers == null;
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        // try-with-resources closes the page's controller once the request has been answered.
        try (ActivityController<? extends WebViewActivity> controller = AppLaunch.openPage()) {
            WebViewActivity page = controller.get();
            // Calling dataRequest("video", json, "u1") on the registered interface object imitates
            // the page's JavaScript call. The display name "Patient" is what the conference later
            // lists.
            WebView web = page.findViewById(R.id.main_web_view);
            ((WebViewInterface) shadowOf(web).getJavascriptInterface("Android")).dataRequest("video",
                    "{\"displayName\":\"Patient\",\"vmrUri\":\"" + vmrUri + "\",\"guestPin\":\"" + pin + "\"}", "u1");
            // Runs the work the request posted, so the started call or permission request is
            // recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Holds either the call's intent or, when permissions are missing, the system's
            // permission-request intent.
            ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
            if (!grant) { // the system asks; the user answers, or the request is cancelled (no answers)
                assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.intent.getAction());
                // An empty answers array also passes empty permissions, as the system does when
                // the request is cancelled. Otherwise both permissions get the given results, e.g.
                // two PERMISSION_DENIED.
                page.onRequestPermissionsResult(started.requestCode, answers.length == 0 ? new String[0]
                        : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, answers);
                shadowOf(Looper.getMainLooper()).idle();
                // After the answer, the next started activity is the call, or null when none was
                // started.
                started = shadowOf(page).getNextStartedActivityForResult();
            }
            // Null means no call was started, which deniedPermissionStartsNoCall expects.
            return started == null ? null : started.intent;
        }
    }

    /**
     * Robolectric does not launch the started activity, so the test builds it from that same
     * intent; setup runs create, start and resume.
     */
    private static ActivityController<VideoRoomActivity> startCall(String vmrUri, String pin) throws Exception {
        Intent intent = requestVideo(vmrUri, pin, null);
        // Also fails, with a NullPointerException, if no activity was started at all.
        assertEquals(VideoRoomActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoRoomActivity.class, intent).setup();
    }

    /** Waits until the room's video shows and the count is in. */
    private static VideoRoomActivity joined(ActivityController<VideoRoomActivity> controller, int participants) throws Exception {
        VideoRoomActivity room = controller.get();
        SurfaceViewRenderer remote = room.findViewById(R.id.remoteRenderer);
        // The call counts as joined once a remote track is attached and the participant label
        // matches the expected count, both within 5 s.
        waitFor(5000, () -> remote.getTrack() != null && shows(room, participants));
        assertEquals("video", remote.getTrack().kind());
        return room;
    }

    private static boolean shows(VideoRoomActivity room, int participants) {
        // Compares against the formatted string resource, so the check follows the resource's
        // wording; e.g. a count of 2 formats video_participants with 2.
        return room.getString(R.string.video_participants, participants).equals(text(room, R.id.participants));
    }

    private static void leave(ActivityController<VideoRoomActivity> controller) throws Exception {
        // Tearing the activity down is what makes the app leave the room. The wait then confirms
        // "Patient" is gone, so later tests start from an empty room.
        controller.pause().stop().destroy();
        waitFor(5000, () -> !conference.participants("room").contains("Patient"));
    }

    private static PexipRemoteCallWithLocalStreamLifecycleContainer call(VideoRoomActivity room) throws Exception {
        // Reflection reaches the private getter so the test can read mute and camera state from
        // the call object itself, not only from button labels.
        Method call = VideoRoomActivity.class.getDeclaredMethod("getRtcCommunication");
        call.setAccessible(true);
        return (PexipRemoteCallWithLocalStreamLifecycleContainer) call.invoke(room);
    }

    private static String text(VideoRoomActivity room, int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    @Test
    public void startingACallShowsTheRoom() throws Exception {
        ActivityController<VideoRoomActivity> controller = startCall("room@video.example", "1234");
        VideoRoomActivity room = joined(controller, 1);
        assertEquals(List.of("Patient"), conference.participants("room"));
        // Alone in the room, the local preview and the participants icon stay hidden; the next
        // test shows both appear once a second participant joins.
        assertEquals(View.GONE, room.findViewById(R.id.localRenderer).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.participantsIcon).getVisibility());
        leave(controller);
    }

    @Test
    public void participantsJoiningAndLeavingUpdateTheCount() throws Exception {
        ActivityController<VideoRoomActivity> controller = startCall("room@video.example", "1234");
        VideoRoomActivity room = joined(controller, 1);
        // Joined on the server side, the doctor reaches the app only through the events stream, as
        // a participant_create event.
        String doctor = conference.join("room", "Doctor");
        waitFor(5000, () -> shows(room, 2));
        assertEquals(View.VISIBLE, room.findViewById(R.id.localRenderer).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.participantsIcon).getVisibility());
        conference.leave("room", doctor);
        // Removing the doctor sends participant_delete, which brings the count back to 1.
        waitFor(5000, () -> shows(room, 1));
        leave(controller);
    }

    @Test
    public void muteAndCameraButtonsSwitchTheLocalTracks() throws Exception {
        ActivityController<VideoRoomActivity> controller = startCall("room@video.example", "1234");
        VideoRoomActivity room = joined(controller, 1);
        PexipRemoteCallWithLocalStreamLifecycleContainer call = call(room);
        assertFalse(call.isMuted());
        assertEquals(room.getString(R.string.video_button_mute), text(room, R.id.audio));
        // Each click toggles, so two clicks restore the starting state and the call is left
        // unmuted.
        room.findViewById(R.id.audio).performClick();
        assertTrue(call.isMuted());
        assertEquals(room.getString(R.string.video_button_unmute), text(room, R.id.audio));
        room.findViewById(R.id.audio).performClick();
        assertFalse(call.isMuted());

        SurfaceViewRenderer local = room.findViewById(R.id.localRenderer);
        assertTrue(local.getTrack().enabled());
        // Turning the camera off disables the local video track rather than removing it, so the
        // renderer keeps the same track.
        room.findViewById(R.id.video).performClick();
        assertFalse(local.getTrack().enabled());
        assertFalse(call.isLocalCameraEnabled());
        assertEquals(room.getString(R.string.video_button_camera_on), text(room, R.id.video));
        room.findViewById(R.id.video).performClick();
        assertTrue(local.getTrack().enabled());
        assertEquals(room.getString(R.string.video_button_camera_off), text(room, R.id.video));
        leave(controller);
    }

    @Test
    public void hangingUpAsksThenEndsTheCall() throws Exception {
        ActivityController<VideoRoomActivity> controller = startCall("room@video.example", "1234");
        VideoRoomActivity room = joined(controller, 1);
        room.findViewById(R.id.disconnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The stay button only dismisses the dialog; the activity keeps running.
        dialog.findViewById(R.id.stayButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(room.isFinishing());

        // Back press leads to the same confirmation dialog as the disconnect button.
        room.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts requests before closing, so only the ones caused by hanging up are checked.
        int before = conference.requests().size();
        ShadowDialog.getLatestDialog().findViewById(R.id.closeCallButton).performClick();
        waitFor(5000, room::isFinishing);
        List<String> requests = conference.requests().subList(before, conference.requests().size());
        // Exactly two requests, in order: the call's disconnect, then the token release.
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).matches("POST room/participants/.*/calls/.*/disconnect"));
        assertEquals("POST room/release_token", requests.get(1));
        // release_token removes the participant on the server, so the room is empty.
        assertEquals(List.of(), conference.participants("room"));
        // The room was already left, so the activity is torn down directly instead of through
        // leave.
        controller.pause().stop().destroy();
    }

    @Test
    public void deniedPermissionStartsNoCall() throws Exception {
        // First two denials, then a cancelled request; neither may start an activity.
        assertNull(requestVideo("room@video.example", "1234", new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        assertNull(requestVideo("room@video.example", "1234", new int[0]));
    }

    /** The app keeps asking for two minutes (the room may not be open yet), then gives up. */
    @Test
    public void aRoomThatCannotBeJoinedShowsTheErrorAndCloses() throws Exception {
        int before = conference.requests().size();
        // Pin "0000" is refused with 403 and the unknown room with 404; both activities run at the
        // same time.
        List<ActivityController<VideoRoomActivity>> rooms = List.of(startCall("room@video.example", "0000"),
                startCall("nosuchroom@video.example", "1234"));
        // The 180 s limit covers the two minutes of retries described above.
        waitFor(180_000, () -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Formatting the error message with an empty argument gives its fixed prefix, so the
            // check ignores the detail text.
            assertTrue(shadowOf((AlertDialog) dialog).getMessage().toString()
                    .startsWith(dialog.getContext().getString(R.string.video_error_message, "")));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        }
        // Runs the neutral buttons' handlers, which must finish both activities.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<VideoRoomActivity> room : rooms) {
            assertTrue(room.get().isFinishing());
            room.pause().stop().destroy();
        }
        List<String> requests = conference.requests().subList(before, conference.requests().size());
        // containsAll is used because retries repeat these requests; each only has to appear at
        // least once.
        assertTrue(requests.containsAll(List.of("POST room/request_token", "POST nosuchroom/request_token")));
        // Neither failed attempt left a participant in the room.
        assertEquals(List.of(), conference.participants("room"));
    }
}
