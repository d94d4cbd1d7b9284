/*
 * Builds a switchable capturer from the device's cameras and delegates to it. The factory
 * enumerates through BestCameraEnumerator, takes the first valid front and back capturers, and
 * pairs them as two single-camera wrappers.
 */
package com.obnefen.webrtclib.video

import android.content.Context
import com.obnefen.webrtclib.extensions.findFirstValidBackFacingVideoCapturer
import com.obnefen.webrtclib.extensions.findFirstValidFrontFacingVideoCapturer

class SafeCameraVideoCapturer(
    context: Context,
    startWithFrontCameraIfPossible: Boolean
) : SwitchableOptimalCameraVideoCapturer by createSafeCameraVideoCapturer(
    context.applicationContext,
    startWithFrontCameraIfPossible
) {

    companion object {
        fun createSafeCameraVideoCapturer(
            context: Context,
            startWithFrontCameraIfPossible: Boolean
        ): SwitchableOptimalCameraVideoCapturer {
            val applicationContext: Context = context.applicationContext
            val enumerator = BestCameraEnumerator(applicationContext)
            val safeFront = enumerator.findFirstValidFrontFacingVideoCapturer()
            val safeBack = enumerator.findFirstValidBackFacingVideoCapturer()
            // A missing camera facing falls back to the other one; with none at all, a null capturer is used.
            val worstValue = safeFront ?: safeBack ?: return NullOptimalCameraVideoCapturer
            // Example: with a front camera but no back camera, both slots wrap the front camera,
            // so switching stays on it.
            return SwitchableOptimalCameraVideoCapturerResult(
                OptimalCameraVideoCapturerResult(safeFront ?: worstValue),
                OptimalCameraVideoCapturerResult(safeBack ?: worstValue),
                startWithFrontCameraIfPossible
            )
        }
    }
}
