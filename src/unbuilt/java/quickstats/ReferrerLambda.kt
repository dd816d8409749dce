package quickstats

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the install referrer string and starts the advertising id fetch.
 */
class ReferrerLambda(private val context: Context) : Function1<String, Unit> {
    override fun invoke(referrer: String) {
        // Get GAID and complete initialization
        val callback: (String) -> Unit = SaveReferrerLambda(context, referrer)
        // The advertising id lookup may block, so it runs on IO rather than the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
          advertisingIdFetcher(context, callback)
        }
    }
}
