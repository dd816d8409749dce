/*
 * Reads a saved install referrer from the stats preferences and hands it to the caller at once, or
 * else opens a connection to the install referrer service whose listener reports the outcome
 * later.
 */
package app.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.stats.StatsManager

// Reports the stored install referrer, or connects to the install referrer service when none is stored yet.
fun initReferralClient(context: Context, onCompleteListener: (String?) -> Unit) {
    val referral =
        StatsManager.getOrCreateLocalPrefs(context).let { localPrefs ->
            localPrefs.prefs.getString(
                localPrefs.installReferrerKey,
                null
            )
        }
    // A null, empty or blank stored value counts as missing, so the service is asked again.
    if (referral.isNullOrBlank()) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        CoroutineScope(Dispatchers.IO).launch {
            referrerClient.startConnection(
                InstallReferrerListener(referrerClient, context, onCompleteListener)
            )
        }
    } else {
        onCompleteListener(referral)
    }
}
