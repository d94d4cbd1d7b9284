package com.obnefen.webrtclib.pexip.extensions

import okhttp3.Request

/**
 * Replaces any earlier header of the same name.
 */
fun Request.Builder.setHeader(name: String, value: String): Request.Builder = header(name, value)
