/*
 * Takes the id from an already fetched AdvertisingIdClient.Info, stores it in the local stats
 * prefs, then passes the same value to the callback and logs it in debug mode.
 */
package app.stats

import android.content.Context
import android.util.Log
import com.pelririx.android.stats.logging.StatsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine: saves advertising ID and invokes callback with the advid value.
 */
suspend fun saveAdvertisingIdCoroutine(
    advertisingIdInfo: AdvertisingIdClient.Info,
    context: Context,
    callback: (writtenAdvertisingId: String?) -> Unit
) {
    val advertisingId = advertisingIdInfo.id
    val stats = StatsManager.getOrCreateLocalPrefs(context)
    // The id is stored before the callback runs, and a null id is handed to both unchanged.
    stats.setAdvertisingId(advertisingId)
    callback(advertisingId)

    if (StatsLogger.isDebugEnabled()) {
        StatsLogger.writeLog(Log.DEBUG, CoroutineScope::class.java, "requestAdvertiserId: saved advid is $advertisingId", null)
    }
}
