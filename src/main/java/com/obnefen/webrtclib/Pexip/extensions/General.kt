package com.obnefen.webrtclib.pexip.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob keeps one failing child from cancelling the scope or its siblings.
 */
fun BackgroundScope(): CoroutineScope = CoroutineScope(SupervisorJob()) + Dispatchers.Default
