package app.stats

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lambda: fetch the advertising id on IO, then send the config request with it and the referrer.
 */
internal class SendConfigLambda(private val context: Context) : (String?) -> Unit {
    override fun invoke(referrer: String?) {
        // Each call starts a new IO scope that nothing cancels, so the send keeps running after
        // the caller returns.
        CoroutineScope(Dispatchers.IO).launch {
            // The referrer passed to invoke is captured here and sent with the fetched advertising
            // id in the config request.
            val onConfigRequestNeeded: (String?) -> Unit = { advertisingId ->
                StatsManager.sendConfigRequest(context, advertisingId, referrer)
            }
            AdvertisingIdFetcher(context, onConfigRequestNeeded)(this)
        }
    }
}
