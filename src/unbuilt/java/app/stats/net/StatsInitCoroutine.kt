/*
 * Holds a single function delegating initialization to StatsManager with the context.
 */
package app.stats.net

import android.content.Context

fun StatsInitCoroutine(context: Context){
    StatsManager.initialize(context)
}
