/*
 * Runs a video call screen. Start parameters arrive as a parcelable intent extra and feed a lazily
 * built call container. onCreate registers that container as a listener and joins the room on a
 * background coroutine. Two state buttons drive mute and camera through setAudioState and
 * setVideoState, which onResume reapplies after onPause has forced both off. A failed join shows
 * an error dialog that finishes the activity, and leaving goes through a confirmation dialog that
 * disconnects first.
 */
package dk.soldavo.ehealth.futkol.video

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.obnefen.webrtclib.android.OnDragTouchListener
import com.obnefen.webrtclib.android.SimpleLifeCycleActivity
import com.obnefen.webrtclib.pexip.extensions.BackgroundScope
import com.obnefen.webrtclib.pexip.view.PexipRemoteCallWithLocalStreamLifecycleContainer
import csense.kotlin.exceptions.NoStackTraceException
import csense.kotlin.patterns.ExpectedFailed
import dk.soldavo.ehealth.futkol.R
import dk.soldavo.ehealth.futkol.databinding.ActivityVideoViewBinding
import dk.soldavo.ehealth.futkol.extensions.getDrawableSafe
import dk.soldavo.ehealth.futkol.json.StartVideoParameters
import dk.soldavo.ehealth.futkol.widgets.MaterialStateButtonState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VideoRoomActivity : SimpleLifeCycleActivity() {
    companion object {
        const val startParametersIntentKey = "startParametersIntentKey"
        /**
         * Puts the parameters under startParametersIntentKey, which is the key that parameters
         * reads back.
         */
        fun create(startParameters: StartVideoParameters, context: Context) =
            Intent(context, VideoRoomActivity::class.java).apply {
                putExtra(startParametersIntentKey, startParameters)
            }
    }

    /**
     * Null when the activity was started without the extra. API 33 and later use the typed
     * getParcelableExtra, and older versions use the deprecated untyped one.
     */
    private val parameters: StartVideoParameters? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(startParametersIntentKey, StartVideoParameters::class.java)
        else
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(startParametersIntentKey)
    }

    internal val binding by lazy {
        ActivityVideoViewBinding.inflate(layoutInflater)
    }

    /**
     * Without parameters, it falls back to the localized display name and an empty URL, and
     * startRoomJoining then reports the missing parameters.
     */
    private val rtcCommunication by lazy {
        PexipRemoteCallWithLocalStreamLifecycleContainer(
            context = applicationContext,
            displayName = parameters?.displayName ?: getString(R.string.video_conference_display_name),
            pexipUrl = parameters?.pexipApiUrl() ?: "",
            allowNetworkLogging = false,
            participantsConsumer = {
                lifecycleScope.launch(Dispatchers.Main) {
                    // The update is posted to the main dispatcher because it touches views.
                    binding.participants.text = (getString(R.string.video_participants, it.toInt()))
                    // The preview and icon appear once the count exceeds one, for example 2.
                    // Nothing here hides them again.
                    if(it > 1.toUInt()){
                        binding.localRenderer.visibility = View.VISIBLE
                        binding.participantsIcon.visibility = View.VISIBLE
                    }
                }
            }
        )
    }

    override fun onPause() {
        // This changes the call without changing the buttons, so onResume can restore what the
        // buttons still show.
        rtcCommunication.disableLocalCamera()
        if (!rtcCommunication.isMuted) {
            rtcCommunication.toggleMute()
        }
        Thread.sleep(60)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        setAudioState()
        setVideoState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The lifecycleScope is already cancelled after super.onDestroy, so disconnecting runs in
        // a separate BackgroundScope.
        BackgroundScope().launch(Dispatchers.Main) {
            with(rtcCommunication) { tryDisconnect() }.join()
        }
    }

    private fun setAudioState() {
        // Index 0 means unmuted, and the xor is true only when the button and the call disagree.
        // For example, index 1 with isMuted false toggles to muted, while index 1 with isMuted
        // true changes nothing.
        if ((binding.audio.currentIndex != 0) xor rtcCommunication.isMuted) {
            rtcCommunication.toggleMute()
        }
    }

    private fun setVideoState() {
        if (binding.video.currentIndex == 0) {
            rtcCommunication.enableLocalCamera()
        } else {
            rtcCommunication.disableLocalCamera()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        // This first access also creates the lazy container.
        addListener(rtcCommunication)
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.lifecycleOwner = this
        // Volume keys then adjust the call stream instead of media.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL
        rtcCommunication.renderLocalVideoTo(binding.localRenderer)
        binding.localRenderer.setOnTouchListener(OnDragTouchListener())

        // Index 0 of each list must be the on state, because setAudioState and setVideoState
        // compare against 0.
        binding.audio.setStates(
            listOf(
                MaterialStateButtonState(getDrawableSafe(R.drawable.microphone_on), getString(R.string.video_button_mute)),
                MaterialStateButtonState(getDrawableSafe(R.drawable.microphone_off), getString(R.string.video_button_unmute))
            )
        )
        binding.audio.setOnClickListener {
            binding.audio.updateUiToNextState()
            setAudioState()
        }
        binding.video.setStates(
            listOf(
                MaterialStateButtonState(getDrawableSafe(R.drawable.camera_on), getString(R.string.video_button_camera_off)),
                MaterialStateButtonState(getDrawableSafe(R.drawable.camera_off), getString(R.string.video_button_camera_on))
            )
        )
        binding.video.setOnClickListener {
            binding.video.updateUiToNextState()
            setVideoState()
        }
        binding.disconnect.setOnClickListener {
            onTryDisconnect()
        }

        startRoomJoining()
    }

    /**
     * A null from toConference shows the error dialog without connecting.
     */
    private fun startRoomJoining(): Job = lifecycleScope.launch(Dispatchers.Default) {
        val params = parameters?.toConference()
        if (params == null) {
            failedJoiningRoom(NoStackTraceException("missing video parameters for activity"))
            return@launch
        }
        // Failure is reported by two routes: the connect callback and an ExpectedFailed result
        // from await.
        val error = with(rtcCommunication) { connect(params, binding.remoteRenderer, {}, { failedJoiningRoom(it) }) }.await()
        if (error is ExpectedFailed) {
            failedJoiningRoom(error.error)
        }
    }

    /**
     * launchWhenResumed holds the dialog until the activity is resumed. A null or message-less
     * exception leaves the detail text empty, and OK finishes the activity.
     */
    internal fun failedJoiningRoom(exception: Throwable? = null) = lifecycleScope.launchWhenResumed {
        AlertDialog.Builder(this@VideoRoomActivity).run {
            val message = exception?.message ?: ""
            setMessage(getString(R.string.video_error_message, message))
            setTitle(R.string.general_error)
            setNeutralButton(R.string.button_ok) { _, _ -> finish() }
            show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onTryDisconnect()
    }

    /**
     * The result comes back through onVideoCloseDialogResult.
     */
    private fun onTryDisconnect() {
        VideoCloseDialog().apply {
            onDismissListener = this@VideoRoomActivity::onVideoCloseDialogResult
            show(supportFragmentManager, "VideoCloseDialog")
        }
    }

    internal fun onVideoCloseDialogResult(result: VideoCloseDialogResult) {
        when (result) {
            VideoCloseDialogResult.StayInCall -> {}
            // The disconnect is awaited before super.onBackPressed closes the activity.
            VideoCloseDialogResult.CloseCall -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    with(rtcCommunication) { tryDisconnect() }.join()
                    super.onBackPressed()
                }
            }
        }
    }

}
