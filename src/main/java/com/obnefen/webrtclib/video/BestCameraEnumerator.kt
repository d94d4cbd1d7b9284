/*
 * Camera enumerator that delegates every call to Camera2Enumerator when the device supports
 * Camera2, and otherwise to Camera1Enumerator capturing to a texture.
 */
package com.obnefen.webrtclib.video

import android.content.Context
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator

/**
 * The delegate is chosen once, at construction, from the application context.
 */
class BestCameraEnumerator(context: Context) : CameraEnumerator by createBestCameraEnumerator(context.applicationContext) {
    companion object {
        private fun createBestCameraEnumerator(appContext: Context): CameraEnumerator {
            return when {
                canUseCamera2(appContext) -> Camera2Enumerator(appContext)
                else -> Camera1Enumerator(shouldUseTextureForCamera1())
            }
        }

        private fun canUseCamera2(appContext: Context): Boolean {
            return Camera2Enumerator.isSupported(appContext)
        }

        /**
         * Returns true unconditionally, so the Camera1 fallback always captures to a texture.
         */
        private fun shouldUseTextureForCamera1(): Boolean {
            return true
        }
    }
}
