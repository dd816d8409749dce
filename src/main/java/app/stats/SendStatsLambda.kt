package app.stats

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lambda: fetch the advertising id on IO, then send the config request with it and the referrer.
 */
internal class SendStatsLambda(private val context: Context) : (String?) -> Unit {
    override fun invoke(value: String?) {
        // Each call starts a new IO scope that nothing cancels, so the send keeps running after
        // the caller returns.
        CoroutineScope(Dispatchers.IO).launch {
            // The string passed to invoke is captured here and sent with the sdk key in any config
            // request.
            val onConfigRequestNeeded: (String?) -> Unit = { sdkKey ->
                StatsManager.sendConfigRequest(context, sdkKey, value)
            }
            AdvertisingIdFetcher(context, onConfigRequestNeeded)(this)
        }
    }
}
