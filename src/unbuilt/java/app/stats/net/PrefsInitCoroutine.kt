/*
 * Provides one function that only calls StatsManager.initialize with the context.
 */
package app.stats.net

import android.content.Context

fun PrefsInitCoroutine(context: Context) {
    StatsManager.initialize(context)
}
