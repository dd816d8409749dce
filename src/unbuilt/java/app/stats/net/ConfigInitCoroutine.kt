/*
 * Wraps a single call that initializes StatsManager with the given context.
 */
package app.stats.net

import android.content.Context

fun ConfigInitCoroutine(context: Context){
    StatsManager.initialize(context)
}
