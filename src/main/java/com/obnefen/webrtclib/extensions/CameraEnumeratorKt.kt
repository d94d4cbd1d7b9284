/*
 * Chooses a camera from a WebRTC CameraEnumerator, trying front-facing devices before back-facing
 * ones. It packages the chosen device name with its capturer, supported formats and a mirror flag,
 * taking names in list order.
 */
package com.obnefen.webrtclib.extensions

import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer

fun CameraEnumerator.findFirstValidVideoCapturerPreferringFrontFacing(): CameraEnumerationResult? {
  // Returns null only when the enumerator lists neither a front-facing nor a back-facing device.
  return findFirstValidFrontFacingVideoCapturer() ?: findFirstValidBackFacingVideoCapturer()
}

fun CameraEnumerator.findFirstValidFrontFacingVideoCapturer(): CameraEnumerationResult? {
  // createCapturerResult never returns null, so this yields the result for the first front-facing
  // name, or null when there is none.
  return filterFrontFacingDeviceNames().firstNotNullOfOrNull {
    createCapturerResult(it)
  }
}

fun CameraEnumerator.findFirstValidBackFacingVideoCapturer(): CameraEnumerationResult? {
  return filterBackFacingDeviceNames().firstNotNullOfOrNull {
    createCapturerResult(it)
  }
}

fun CameraEnumerator.filterFrontFacingDeviceNames(): List<String> =
  filterDeviceNamesBy(::isFrontFacing)

fun CameraEnumerator.filterBackFacingDeviceNames(): List<String> =
  filterDeviceNamesBy(::isBackFacing)

fun CameraEnumerator.filterDeviceNamesBy(by: (String) -> Boolean): List<String> =
  deviceNames.filter(by)

fun CameraEnumerator.createCapturerResult(deviceName: String): CameraEnumerationResult =
  CameraEnumerationResult(
    id = deviceName,
    cameraVideoCapturer = createCapturer(deviceName),
    supportedFormats = getSupportedFormats(deviceName),
    shouldMirrorStream = isFrontFacing(deviceName)
  )

fun CameraEnumerator.createCapturer(deviceName: String): CameraVideoCapturer {
  // Passes no camera events handler.
  return createCapturer(deviceName, null)
}
