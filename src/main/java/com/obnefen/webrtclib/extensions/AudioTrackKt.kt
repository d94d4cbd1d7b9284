/*
 * Mute helpers that flip or set an audio track's enabled flag.
 */
@file:JvmName("AudioTrackKt")

package com.obnefen.webrtclib.extensions

import org.webrtc.AudioTrack

fun AudioTrack.swapMuted() {
    this.setEnabled(!enabled())
}

fun AudioTrack.mute() {
    this.setEnabled(false)
}

fun AudioTrack.unMute() {
    this.setEnabled(true)
}
