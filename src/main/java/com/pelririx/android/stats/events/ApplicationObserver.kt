/*
 * Listens for a lifecycle owner's start events. On each start it asks StatsManager to add a
 * daily-active-user record if one is missing. Failures go to the log and are also sent as a
 * Firebase event.
 */
package com.pelririx.android.stats.events

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.stats.StatsManager
import com.pelririx.android.stats.logging.StatsLogger
import events.payload.ApplicationStartLogger
import events.payload.FirebaseEventBroadcaster
import java.lang.ref.WeakReference

class ApplicationObserver(
    context: Context
) : DefaultLifecycleObserver {

    /**
     * Holds the application context only weakly, so the observer does not keep it alive.
     */
    private val contextRef = WeakReference(context.applicationContext)

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // The trailing elvis applies to the whole let result. ApplicationStartLogger therefore
        // runs when the reference has been cleared, and also when the block's last call yields
        // null.
        contextRef.get()?.let {
            try {
                StatsManager.addDausIfMissing(it)
            } catch (ex: Exception) {
                StatsLogger.writeLog(
                    Log.ERROR,
                    ApplicationObserver::class.java,
                    ex.message ?: "ApplicationObserver onStart: exception",
                    ex
                )

                FirebaseEventBroadcaster.sendFirebaseEvent(it, "event_dau_caught", null)
            }
        }
        ?: ApplicationStartLogger(this)()
    }


    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }
}
