package Ref

import com.pelririx.android.stats.events.ApplicationObserver
import com.pelririx.android.stats.logging.StatsLogger

/**
 * Logs that no context was available on start to send the DAU
 */
class DauNoContextLogger(observer: ApplicationObserver?) : () -> Unit {
    /**
     * Only logs, and only when debug logging is on; the observer argument is never used.
     */
    override fun invoke() {
        if (StatsLogger.isDebugEnabled) {
            StatsLogger.d(ApplicationObserver::class.java, "onStart: no context. Can't send DAU")
        }
    }
}
