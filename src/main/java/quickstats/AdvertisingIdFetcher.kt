/*
 * Fetches the advertising id from Play services, saves it through StatsManager's prefs and passes
 * it to the callback on the main dispatcher. On any exception, it passes null to the callback
 * instead.
 */
package quickstats

import android.content.Context
import android.util.Log
import app.stats.StatsManager
import com.pelririx.android.stats.logging.StatsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun fetchAdvertisingId(context: Context, crossinline callback: (String?) -> Unit) {
    try {
        // This Play services call blocks, so callers are expected to run this from a background
        // dispatcher.
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        withContext(Dispatchers.Main) {
            val id = adInfo.id
            StatsManager.getOrCreateLocalPrefs(context).setAdvertisingId(id)
            callback(id)
            val msg = "requestAdvertiserId: saved advid is $id"
            if (StatsLogger.isDebugEnabled) {
                StatsLogger.writeLog(Log.DEBUG, CoroutineScope::class.java, msg, null)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Runs on the caller's dispatcher, not Main, unlike the success path.
        callback(null)
    }
}
