// Stand-in for csense-kotlin: Duration.delay(), suspending for the duration.
package csense.kotlin.extensions.duration

import kotlin.time.Duration

suspend fun Duration.delay() = kotlinx.coroutines.delay(this)
