/*
 * Runs onStart, waits the given milliseconds, then clears the shared dispatchJob.
 */
package quickstats

import kotlinx.coroutines.delay

suspend inline fun delayedReset(delayJobMillis: Long, crossinline onStart: () -> Unit) {
    onStart()
    delay(delayJobMillis)
    dispatchJob = null
}
