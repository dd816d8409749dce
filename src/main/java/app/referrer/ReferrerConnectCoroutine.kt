/*
 * Opens a referrer connection whose listener reports the referrer, or null, to callback later,
 * after this returns.
 */
package app.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient

suspend fun connectReferrerClient(
    referrerClient: InstallReferrerClient,
    context: Context,
    callback: (installReferrer: String?) -> Unit
) {
    referrerClient.startConnection(
        InstallReferrerListener(
            referrerClient,
            context,
            callback
        )
    )
}
