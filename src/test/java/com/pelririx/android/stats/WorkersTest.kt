/*
 * Robolectric tests for the SDK's two periodic WorkManager jobs, one for config and one for stats,
 * run against the stub server. Initialising the SDK enqueues periodic work under the two names
 * below. The WorkManager test driver then marks a delay as met so that work runs. waitUntil polls
 * the stub's requests, the event store, the parser's pending flags or the broadcasts until the
 * expected state appears. The tests check what each worker sends, what leaves the store, that a
 * failed request still ends in success, and where the periods come from.
 */
package com.pelririx.android.stats

import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.stats.transport.ResponseParser
import app.workers.ConfigScheduler
import app.workers.QuickStatsScheduler
import com.pelririx.android.stats.events.EventNames
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import com.pelririx.android.stats.workers.StatsDispatchWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import stubs.StatsServerStub
import java.util.concurrent.TimeUnit

class WorkersTest : SdkTest() {

    private val configWork = "quick_config_dispatch_worker"
    private val statsWork = "quick_stats_dispatch_worker"

    /**
     * A periodic job's first run needs its initial delay marked met; every later run needs its
     * period delay. The `!!` throws if no test driver has been set up.
     */
    private fun runPeriodic(name: String, first: Boolean = true) = WorkManagerTestInitHelper.getTestDriver(app)!!.run {
        if (first) setInitialDelayMet(workInfo(name).id) else setPeriodDelayMet(workInfo(name).id)
    }

    private fun period(name: String) = workInfo(name).periodicityInfo!!.repeatIntervalMillis

    @Test
    fun theConfigWorkerSendsAConfigAndFetchesWhatIsNotStored() {
        initialise()
        runPeriodic(configWork)
        waitUntil("the scheduled config") {
            // Done only when two /config requests have gone out, no answer is pending, and
            // broadcasts show both the referrer and the advertising id being fetched.
            requests("/config").size == 2 && !ResponseParser.configPending &&
                broadcastNames().containsAll(listOf("event_referral_from_scheduled_config", "event_avdid_from_scheduled_config"))
        }

        // with both stored it asks for neither
        prefs().setInstallReferrer("utm_source=stored")
        prefs().setAdvertisingId("ad-1")
        // Clearing the broadcasts leaves only those of the second run for the isEmpty check.
        shadowOf(app).clearBroadcastIntents()
        runPeriodic(configWork, first = false)
        waitUntil("the next scheduled config") { requests("/config").size == 3 && !ResponseParser.configPending }
        // waitUntil returns on the request count alone, so this pause lets any late broadcast
        // arrive before asserting that there is none.
        Thread.sleep(300)
        assertTrue(broadcastNames().isEmpty())
        // The stored values must come back in the request the worker sent.
        val config = requests("/config").last().getJSONObject("command").getJSONObject("config")
        assertEquals("utm_source=stored", config.getString("referral"))
        assertEquals("ad-1", config.getString("advid"))
    }

    @Test
    fun theStatsWorkerSendsTheStoredEvents() {
        initialise()
        PelririxStats.dispatchEvent(app, EventNames.PURCHASE_CURRENT, null, false)
        waitUntil("the stored event") { storedEvents().size == 1 }

        runPeriodic(statsWork)
        waitUntil("the confirmed event to leave the store") { requests("/stats").size == 1 && storedEvents().isEmpty() }
    }

    @Test
    fun bothWorkersSucceedWhenTheirRequestFails() {
        initialise()
        PelririxStats.dispatchEvent(app, EventNames.DAU, null, false)
        waitUntil("the stored event") { storedEvents().size == 1 }
        // With the stub stopped, every request from here on fails.
        stub.stop()

        for (worker in listOf(ConfigDispatchWorker::class.java, StatsDispatchWorker::class.java)) {
            val request = OneTimeWorkRequest.Builder(worker).build()
            WorkManager.getInstance(app).enqueue(request)
            waitUntil("${worker.simpleName} to finish") {
                WorkManager.getInstance(app).getWorkInfoById(request.id).get().state.isFinished
            }
            // Each worker reports SUCCEEDED even though its request failed.
            assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(request.id).get().state)
        }
        waitUntil("both failures") { !ResponseParser.configPending && !ResponseParser.statsPending }
        // The event was never confirmed, so it stays in the store.
        assertEquals(1, storedEvents().size)
    }

    @Test
    fun thePeriodsComeFromTheStoredIntervalsInHours() {
        stub.stop()
        // This stub answers with 12 and 10 hour intervals in place of the default 8.
        stub = StatsServerStub(mapOf("config-request-interval" to 12, "stats-request-interval" to 10, "log-batch" to 50)).start()
        initialise()
        // No config answer is stored yet, so the first schedule uses 8 hours, not the 12 the stub
        // gives.
        assertEquals(TimeUnit.HOURS.toMillis(8), period(configWork))

        // the next start schedules with what the config answer stored
        ConfigScheduler.enqueueConfig(app)
        QuickStatsScheduler.enqueueQuickStats(app)
        assertEquals(TimeUnit.HOURS.toMillis(12), period(configWork))
        assertEquals(TimeUnit.HOURS.toMillis(10), period(statsWork))
    }

    @Test
    fun isDebugFollowsTheSystemProperty() {
        assertFalse(PelririxStats.isDebug())
        initialise()
        // Outside debug, none of these tags logs at DEBUG level.
        assertFalse(ShadowLog.getLogs().any { it.type == Log.DEBUG && it.tag in setOf("workers", "stats", "transport") })

        // With the property set, both periods fall to 15 minutes, WorkManager's shortest periodic
        // interval.
        ShadowSystemProperties.override("debug.com.pelririx.android.stats", "1")
        assertTrue(PelririxStats.isDebug())
        ConfigScheduler.enqueueConfig(app)
        QuickStatsScheduler.enqueueQuickStats(app)
        assertEquals(TimeUnit.MINUTES.toMillis(15), period(configWork))
        assertEquals(TimeUnit.MINUTES.toMillis(15), period(statsWork))
        assertTrue(ShadowLog.getLogsForTag("workers").any { it.type == Log.DEBUG && it.msg.startsWith("Interval that DAU") })
    }
}
