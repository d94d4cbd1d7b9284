/*
 * Builds a scope on the Default dispatcher whose SupervisorJob keeps one child's failure from
 * cancelling its siblings.
 */
package com.obnefen.webrtclib.pexip.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus

fun BackgroundScope(): CoroutineScope = CoroutineScope(SupervisorJob()) + Dispatchers.Default
