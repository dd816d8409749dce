/*
 * Sends an explicit broadcast with action custom_firebase_event and an eventName extra to each
 * receiver that the package manager lists for that action.
 */
package Ref

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

object FirebaseEventBroadcaster {
    fun sendCustomEventBroadcast(context: Context, eventName: String) {
        try {
            val customReceiverIntent = Intent("custom_firebase_event")
            val receivers: List<ResolveInfo> = context.packageManager.queryBroadcastReceivers(
                customReceiverIntent, 0
            )
            val notHiddenReceivers: List<ResolveInfo> = context.packageManager.queryBroadcastReceivers(
                Intent("custom_firebase_event"), PackageManager.GET_META_DATA
            )
            // The loop runs only when the GET_META_DATA query finds receivers, but it walks the
            // list from the flag-0 query.
            if (notHiddenReceivers.isNotEmpty()) {
                for (info in receivers) {
                    val activityInfo = info.activityInfo
                    val app = activityInfo.applicationInfo
                    val receiverName = ComponentName(app.packageName, activityInfo.name)
                    // One Intent is reused: each pass sets the extra again and points the
                    // component at the next receiver, so each broadcast is explicit.
                    customReceiverIntent.putExtra("eventName", eventName)
                    customReceiverIntent.component = receiverName
                    context.sendBroadcast(customReceiverIntent)
                }
            }
        } catch (exception: Exception) {
            // Any Exception, such as one from the package manager, is printed and swallowed, so
            // the caller gets no exception.
            exception.printStackTrace()
        }
    }
}
