/*
 * Turns an install-referrer setup result into one nullable referrer string for the caller's
 * callback. `connectReferrerClient` builds one listener per connection. The listener gets the same
 * client that started the connection, so it can read the referrer and end the connection itself.
 * On success the referrer goes into the local stats preferences before the callback runs. On a
 * remote failure, an unsupported feature or an unavailable service, it logs, sends an analytics
 * event in most of these cases, and passes null.
 */
package app.referrer

import android.content.Context
import android.os.DeadObjectException
import android.os.RemoteException
import app.stats.StatsManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.pelririx.android.stats.logging.StatsLogger
import events.payload.FirebaseEventBroadcaster.sendFirebaseEvent

/**
 * The callback receives the referrer string, or null for any failure or disconnect; the context is
 * used both for the preferences and for the events.
 */
class InstallReferrerListener(
    private val referrerClient: InstallReferrerClient,
    private val context: Context,
    private val callback: (installReferrer: String?) -> Unit
) : InstallReferrerStateListener {
    /**
     * Response codes other than the three handled here, such as DEVELOPER_ERROR, also give the
     * callback null. The connection is ended once the result is in.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    // Reading installReferrer is a call into another process, hence the try;
                    // DeadObjectException is a subclass of RemoteException, so it must be caught
                    // first for its branch to be reached.
                    val response = referrerClient.installReferrer
                    val installReferrer: String = response.installReferrer
                    // Stored before the callback, so the value is already saved even if the
                    // callback throws.
                    StatsManager.getOrCreateLocalPrefs(context).setInstallReferrer(installReferrer)
                    StatsLogger.debug(
                        InstallReferrerListener::class.java,
                        "onInstallReferrerSetupFinished: $installReferrer"
                    )
                    callback(installReferrer)
                } catch (e: DeadObjectException) {
                    StatsLogger.error(
                        InstallReferrerListener::class.java,
                        e.message
                            ?: "onInstallReferrerSetupFinished: DeadObjectException",
                        e
                    )
                    // Only the dead-object case sends an event; a plain RemoteException is logged
                    // and gives null without one.
                    sendFirebaseEvent(context, "event_referral_dead_object_caught")
                    callback(null)
                } catch (e: RemoteException) {
                    StatsLogger.error(InstallReferrerListener::class.java, e.message ?: "onInstallReferrerSetupFinished: RemoteException", e)
                    callback(null)
                }
            }
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                StatsLogger.debug(
                    InstallReferrerListener::class.java,
                    "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED"
                )
                sendFirebaseEvent(this.context, "event_referral_feature_not_supported")
                callback(null)
            }
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                StatsLogger.debug(
                    InstallReferrerListener::class.java,
                    "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE"
                )
                sendFirebaseEvent(this.context, "event_referral_service_unavailable")
                callback(null)
            }
            else -> callback(null)
        }
        // Reached after every branch, including both catches, since neither rethrows.
        referrerClient.endConnection()
    }

    /**
     * Fires only if the service goes away while connected; the connection is ended once a setup
     * result is in, so the callback is not invoked a second time after it.
     */
    override fun onInstallReferrerServiceDisconnected() {
        // Reports null, as the failing setup branches do, after sending its own event.
        sendFirebaseEvent(this.context, "event_referral_disconnected", null)
        callback(null)
    }
}
