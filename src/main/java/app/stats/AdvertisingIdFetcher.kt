package app.stats

import android.content.Context
import android.util.Log
import com.pelririx.android.stats.logging.StatsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the coroutine that fetches advertising ID info from Google Play Services.
 */
internal class AdvertisingIdFetcher(
    private val appContext: Context,
    private val callback: (String?) -> Unit,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Runs in the caller's scope, so the blocking Play Services lookup happens on whatever
     * dispatcher launched this.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
            // Hand the fetched info over on the main thread
            withContext(Dispatchers.Main) { saveAdvertisingIdCoroutine(adInfo, appContext, callback) }
        } catch (e: Exception) {
            // Exception messages can be null; the fallback keeps the log line non-empty.
            val error = e.message ?: "getAdvertiserId: exception"
            StatsLogger.writeLog(Log.ERROR, CoroutineScope::class.java, error, e)
            // Any failure, including one from the main-thread hand-off, reports null to the
            // callback.
            callback(null)
        }
    }
}
