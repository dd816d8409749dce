package events.payload

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import com.pelririx.android.stats.logging.StatsLogger

/**
 * Support Firebase custom events.
 *
 * This class handles the logic to send matching Firebase events.
 */
internal object FirebaseEventBroadcaster {

    private const val INTENT_NAME = "custom_firebase_event"

    /**
     * Sends an event to any apps that are listening for a Firebase custom event with the
     * given name. This is a generic event.
     *
     * @param context Context used to query receivers and send the broadcast.
     * @param eventName The name of the event.
     */
    fun sendFirebaseEvent(context: Context, eventName: String) {
        sendFirebaseEvent(context, eventName, null /* extras */)
    }

    /**
     * Sends an event to any apps that are listening for a Firebase custom event with the
     * given name. The event can have optional extras.
     *
     * @param context Context used to query receivers and send the broadcast.
     * @param eventName The name of the event.
     * @param extras Optional extras bundle. May be null.
     */
    fun sendFirebaseEvent(context: Context, eventName: String, extras: Bundle?) {
        try {
            val packageManager = context.packageManager
            val intent = Intent(INTENT_NAME)
            // This list, queried without flags, is the one iterated; the GET_META_DATA query only
            // decides whether any broadcast is sent.
            val withoutResolvedInfoList =
                packageManager.queryBroadcastReceivers(intent, 0)
            val withResolvedInfoList =
                packageManager.queryBroadcastReceivers(
                    Intent(INTENT_NAME),
                    PackageManager.GET_META_DATA
                )
            // With no receivers for the action, nothing is broadcast.
            if (withResolvedInfoList.size > 0) {
                for (resolveInfoWithoutResolved in withoutResolvedInfoList) {
                    val activityInfo = resolveInfoWithoutResolved.activityInfo
                    val componentName = ComponentName(
                        activityInfo.applicationInfo.packageName,
                        activityInfo.name
                    )
                    // The same Intent is reused for each receiver; only the component changes, and
                    // the extras are set again each time.
                    intent.putExtra("eventName", eventName)
                    extras?.let { intent.putExtra("eventParams", it) }
                    // An explicit component makes the broadcast reach receivers in other packages
                    // that only declare the implicit action.
                    intent.component = componentName
                    context.sendBroadcast(intent)
                }
            }
        } catch (e: Exception) {
            // Any failure in querying or sending is logged and swallowed, so a caller never sees
            // an exception from this method.
            StatsLogger.writeLog(
                Log.ERROR,
                FirebaseEventBroadcaster::class.java,
                e.message ?: "sendFirebaseStatIfPossible: exception",
                e
            )
        }
    }
}
