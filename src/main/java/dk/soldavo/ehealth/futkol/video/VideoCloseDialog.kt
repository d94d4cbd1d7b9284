/*
 * A dialog asking whether to stay in or leave a video call. Each button reports its choice to
 * onDismissListener and then dismisses the dialog.
 */
package dk.soldavo.ehealth.futkol.video

import android.view.LayoutInflater

import dk.soldavo.ehealth.futkol.android.BaseDataBindingDialogFragment
import dk.soldavo.ehealth.futkol.databinding.VideoCloseDialogBinding

class VideoCloseDialog:
    BaseDataBindingDialogFragment<VideoCloseDialogBinding>() {
    override val bindingInflater: (LayoutInflater) -> VideoCloseDialogBinding = VideoCloseDialogBinding::inflate

    var onDismissListener: ((VideoCloseDialogResult) -> Unit)? = null

    override fun onCreateView(binding: VideoCloseDialogBinding) {
        // Back press and outside taps can't dismiss it, so only the two buttons close it through
        // the listener.
        isCancelable = false
        binding.stayButton.setOnClickListener {
            closeWith(VideoCloseDialogResult.StayInCall)
        }
        binding.closeCallButton.setOnClickListener {
            closeWith(VideoCloseDialogResult.CloseCall)
        }
    }

    private fun closeWith(videoCloseDialogResult: VideoCloseDialogResult) {
        onDismissListener?.invoke(videoCloseDialogResult)
        dismiss()
    }
}
