/*
 * Receives the install referrer service's setup result, stores the referrer string in the stats
 * preferences on success and hands it to the callback, and otherwise reports null. Most failure
 * paths also broadcast a named custom event. The connection is ended once the setup result is
 * handled, so the listener serves a single request.
 */
package referrer

import events.sendCustomEventBroadcast
import android.content.Context
import android.os.DeadObjectException
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.pelririx.android.stats.logging.StatsLogger
import quickstats.QuickStats

/**
 * The client passed in must be the one this listener is registered with, since the referrer is
 * read from it and its connection is closed here.
 */
class InstallReferrerListener(
    private val referrerClient: InstallReferrerClient,
    private val context: Context,
    private val callback: (String?) -> Unit
) :
    InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {


        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {

                // DeadObjectException is a subclass of RemoteException, so its catch must come
                // first to send its own event; the general catch reports null without a broadcast.
                try {
                    // Connection established.
                    val response: ReferrerDetails = referrerClient.installReferrer

                    // Information about the ReferrerDetails is required are
                    // only available once {@code responseCode} is {@code OK}
                    // and it should be stored for future use.
                    val referrer: String = response.installReferrer
                    // The referrer is persisted before the callback runs, so it is kept even if
                    // the callback fails.
                    QuickStats.getOrCreateLocalPrefs(context).setInstallReferrer(referrer)

                    if (StatsLogger.isDebugEnabled()) {
                        StatsLogger.d(
                            InstallReferrerListener::class.java,
                            "onInstallReferrerSetupFinished: $referrer"
                        )
                    }
                    callback(referrer)
                } catch (e: DeadObjectException) {
                    e.printStackTrace()
                    sendCustomEventBroadcast(
                        context = context,
                        customEvent = "event_referral_dead_object_caught"
                    )
                    callback(null)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    callback(null)
                }

            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                //When the API is not supported on the client device.
                if (StatsLogger.isDebugEnabled()) {
                    StatsLogger.d(
                        InstallReferrerListener::class.java,
                        "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED"
                    )
                }
                sendCustomEventBroadcast(
                    context = context,
                    customEvent = "event_referral_feature_not_supported"
                )
                callback(null)
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                //Connection can't be established.
                if (StatsLogger.isDebugEnabled()) {
                    StatsLogger.d(
                        InstallReferrerListener::class.java,
                        "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE"
                    )
                }
                sendCustomEventBroadcast(
                    context = context,
                    customEvent = "event_referral_service_unavailable"
                )
                callback(null)
            }
            else -> callback(null)
        }
        // Ending the connection after the callback has run releases the client's binding to the
        // referrer service, whichever response code arrived.
        referrerClient.endConnection()
    }

    /**
     * Fires only if the service goes away while connected; the connection is ended once a setup
     * result is in, so callers don't see both a referrer and a null.
     */
    override fun onInstallReferrerServiceDisconnected() {
        // A lost connection is reported as a null referrer plus its own event, the same outcome a
        // caller sees for a setup failure.
        sendCustomEventBroadcast(context = context, customEvent = "event_referral_disconnected")
        callback(null)


    }
}
