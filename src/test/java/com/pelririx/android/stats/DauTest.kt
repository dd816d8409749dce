/*
 * Checks the daily-active-user events that the SDK sends when the process lifecycle reaches
 * ON_START. Each test drives the process lifecycle registry by hand and then reads the /stats
 * requests the server stub recorded. sentDaus flattens those requests into events and fails on any
 * event not named "dau". The tests cover one real DAU per day, synthetic DAUs back-dated for
 * missed days, and an observer that runs before the SDK has preferences.
 */
package com.pelririx.android.stats

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.events.ApplicationObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

class DauTest : SdkTest() {

    /**
     * The cast lets a test fire lifecycle events directly; SdkTest installs a fresh registry
     * before each test.
     */
    private fun lifecycle(event: Lifecycle.Event) =
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)

    private fun sentDaus() = requests("/stats").flatMap { sentEvents(it) }.onEach { assertEquals("dau", it.getString("name")) }

    @Test
    fun theFirstForegroundSendsOneRealDau() {
        initialise()
        lifecycle(Lifecycle.Event.ON_START)
        // Both conditions are needed: the request count shows the send, and the empty store shows
        // the answer was processed.
        waitUntil("the DAU sent") { requests("/stats").size == 1 && storedEvents().isEmpty() }

        val dau = sentDaus().single()
        assertFalse(dau.getJSONObject("optional-params").getBoolean("synthetic"))
        // The stored latest_dau_timestamp must lie within 1000 ms of the sent time; the -1 default
        // makes a missing key fail.
        assertEquals(dau.getLong("time").toDouble(), prefs().prefs.getLong("latest_dau_timestamp", -1).toDouble(), 1000.0)

        // again on the same day: no new DAU
        lifecycle(Lifecycle.Event.ON_STOP)
        lifecycle(Lifecycle.Event.ON_START)
        // The sleep, then one looper idle in waitUntil, gives a wrongly sent second DAU time to
        // appear before the count.
        Thread.sleep(300)
        waitUntil("nothing more") { true }
        assertEquals(1, sentDaus().size)
        assertTrue(storedEvents().isEmpty())
    }

    @Test
    fun eachMissedDayGetsASyntheticDauBackDatedByWholeDays() {
        initialise()
        // Three days back gives three DAUs: one real and two synthetic.
        prefs().setLatestDauTimestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))
        lifecycle(Lifecycle.Event.ON_START)
        waitUntil("the DAUs sent") { sentDaus().size == 3 && storedEvents().isEmpty() }

        val (synthetic, real) = sentDaus().partition { it.getJSONObject("optional-params").getBoolean("synthetic") }
        // Real minus synthetic time, sorted, must be exactly 86,400,000 and 172,800,000 ms, i.e.
        // one and two whole days.
        val backDated = synthetic.map { real.single().getLong("time") - it.getLong("time") }.sorted()
        assertEquals(listOf(TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(2)), backDated)
    }

    @Test
    fun aFailureWhileAddingIsLoggedAndBroadcast() {
        // an observer of an SDK that has no preferences yet
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver(app))
        lifecycle(Lifecycle.Event.ON_START)

        assertEquals(listOf("event_dau_caught"), broadcastNames())
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.tag == "events" })
        assertEquals(Lifecycle.State.STARTED, ProcessLifecycleOwner.get().lifecycle.currentState)
    }
}
