/*
 * A short example host: it does the host app's part and no more, under Robolectric, so that a new
 * user can watch the SDK work against the stand-in servers. Run: mvn -q test -Dtest=ExampleHost
 */
package example

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.EventNames
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StatsServerStub

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val server = StatsServerStub()

    /** The app's main thread goes on until the stand-in has answered [exchanges] requests, and a little more. */
    private fun runUntil(exchanges: Int) {
        val end = System.currentTimeMillis() + 30_000
        var settle = 25
        while (settle > 0 && System.currentTimeMillis() < end) {
            if (server.exchanges.size >= exchanges) settle--
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The host app initialises WorkManager; the device is online, as Robolectric's is.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.start()

        PelririxStats.setApId(app, "example-app")
        PelririxStats.setAcId(app, "example-account")
        PelririxStats.initialise(app)
        runUntil(1)

        PelririxStats.dispatchEvent(app, EventNames.PURCHASE_CURRENT, mapOf("sku" to "gold", "price" to 4.99))
        runUntil(2)
        PelririxStats.dispatchEvent(app, EventNames.PRODUCTS)
        runUntil(3)
        PelririxStats.dispatchAdViewedEvent(app, "banner-home")
        runUntil(4)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        runUntil(5)

        println("example: the stand-in recorded ${server.events.size} events: ${server.events.values.map { it.getString("name") }}")
        println("example: cgid stored by the SDK: ${app.getSharedPreferences("quick_stats", 0).getString("cgid", null)}")
        server.stop()
    }
}
