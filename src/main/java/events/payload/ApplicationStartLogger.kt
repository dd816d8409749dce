/*
 * A no-argument callback whose only work is a debug log entry saying no context is available; it
 * sends nothing.
 */
package events.payload

import android.util.Log

import com.pelririx.android.stats.events.ApplicationObserver
import com.pelririx.android.stats.logging.StatsLogger

class ApplicationStartLogger(observer: ApplicationObserver) : () -> Unit {
    override fun invoke() {
        // With debug logging off, invoking this callback has no effect at all.
        if (StatsLogger.isDebugEnabled()) {
            StatsLogger.writeLog(
                Log.DEBUG,
                ApplicationObserver::class.java,
                "onStart: no context. Can't send DAU",
                null
            )
        }
    }
}
