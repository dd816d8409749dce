package quickstats

import android.content.Context
import app.stats.StatsManager

/**
 * Receives the advertising id and sends the config request together with the referrer.
 */
class SaveReferrerLambda(private val context: Context, private val referrer: String) : Function1<String, Unit> {
    override fun invoke(advertisingId: String) {
        // The config request needs both values, so it is sent only after the advertising id has
        // arrived.
        StatsManager.sendConfigRequest(context, advertisingId, referrer)
    }
}
