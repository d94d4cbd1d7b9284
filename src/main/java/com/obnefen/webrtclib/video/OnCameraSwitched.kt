/*
 * Callback for a camera switch, receiving the chosen camera or a failure message.
 */
package com.obnefen.webrtclib.video

import com.obnefen.webrtclib.extensions.CameraEnumerationResult

interface OnCameraSwitched {
    fun onSuccess(forCamera: CameraEnumerationResult)
    fun onFailed(message: String)
}
