/*
 * Checks dispatchEvent, dispatchAdViewedEvent and StatsManager.sendStatsRequest against the server
 * stub. Each test initialises through SdkTest and dispatches events. It then waits on two signals:
 * the /stats requests the stub recorded and the events left in the local store. An event leaves
 * the store only after a request carrying it is confirmed; a refusal, an HTTP failure, a lost
 * connection or an offline device keeps it. Further tests cover the InitException before
 * initialise, deferred events that ride with the next request, and the per-request batch limit.
 */
package com.pelririx.android.stats

import android.net.ConnectivityManager
import android.util.Log
import app.stats.StatsManager
import app.stats.transport.ResponseParser
import com.pelririx.android.stats.events.EventNames
import com.pelririx.android.stats.exceptions.InitException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class DispatchTest : SdkTest() {

    /**
     * A set of the event names in the request at that index, so batch order doesn't matter.
     */
    private fun sentNames(request: Int) = sentEvents(requests("/stats")[request]).map { it.getString("name") }.toSet()

    @Test
    fun dispatchEventSendsTheStoredEventsAndTheConfirmedOnesLeaveTheStore() {
        initialise()
        PelririxStats.dispatchEvent(app, EventNames.PURCHASE_CURRENT, mapOf("sku" to "gold"))
        // Waiting for the empty store, not just the request, makes sure the answer was handled
        // before anything is asserted.
        waitUntil("the confirmed event to leave the store") { requests("/stats").size == 1 && storedEvents().isEmpty() }

        val stats = requests("/stats").single().getJSONObject("stats")
        // Every stats body must carry these fields; the field name is the assertion message, so a
        // failure names the missing one.
        for (field in listOf("am", "av", "acid", "apid", "clid", "bnid", "package", "mcc", "mnc", "app-version-code")) {
            assertTrue(field, stats.has(field))
        }
        assertEquals(prefs().getCgid(), stats.getString("cgid"))
        val event = sentEvents(requests("/stats").single()).single()
        assertEquals("purchase_current", event.getString("name"))
        assertEquals(prefs().getCgid(), event.getString("cgid"))
        assertEquals("gold", event.getJSONObject("optional-params").getString("sku"))
        // time-pretty must look like "14:03:07.250": two-digit hours, minutes and seconds plus
        // three-digit milliseconds.
        assertTrue(event.getInt("sequence") > 0)
        assertTrue(event.getString("time-pretty").matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}")))
        // stub.events is keyed by event id, so this shows the stub recorded this very event.
        assertTrue(stub.events.containsKey(event.getString("id")))
        // The ret code of the last stats answer is stored; 0 here, and the -1 default catches a
        // missing key.
        assertEquals(0, prefs().prefs.getInt("last_ret_value_stats", -1))

        // the next immediate event goes out at once, alone
        PelririxStats.dispatchEvent(app, EventNames.PRODUCTS)
        waitUntil("the second request") { requests("/stats").size == 2 && storedEvents().isEmpty() }
        val second = sentEvents(requests("/stats")[1]).single()
        // EventNames.PRODUCTS goes out under this long name, and an event dispatched without
        // params has no optional-params object.
        assertEquals("product_details_response_listener_response_event", second.getString("name"))
        assertFalse(second.has("optional-params"))
    }

    @Test
    fun dispatchAdViewedEventSendsAnAdViewWithItsUnitAndAnEmptyUnitIsLogged() {
        initialise()
        PelririxStats.dispatchAdViewedEvent(app, "unit-1")
        waitUntil("the ad view") { requests("/stats").size == 1 && storedEvents().isEmpty() }
        val adView = sentEvents(requests("/stats").single()).single()
        assertEquals("ad_viewed", adView.getString("name"))
        assertEquals("unit-1", adView.getJSONObject("optional-params").getString("adunit"))

        // An empty ad unit is still sent, with "" as adunit, and an error is logged as well.
        PelririxStats.dispatchAdViewedEvent(app, "")
        waitUntil("the ad view without a unit") { requests("/stats").size == 2 && storedEvents().isEmpty() }
        assertEquals("", sentEvents(requests("/stats")[1]).single().getJSONObject("optional-params").getString("adunit"))
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg == "Ad unit string cannot be null or empty" })
    }

    @Test
    fun bothThrowBeforeInitialise() {
        assertEquals(
            "Please call initialise() before calling dispatchEvent()",
            assertThrows(InitException::class.java) { PelririxStats.dispatchEvent(app, EventNames.DAU) }.message
        )
        assertEquals(
            "Please call initialise() before calling dispatchAdViewedEvent()",
            assertThrows(InitException::class.java) { PelririxStats.dispatchAdViewedEvent(app, "unit-1") }.message
        )
    }

    @Test
    fun aDeferredEventIsOnlyStoredAndGoesWithTheNextRequest() {
        initialise()
        // The false fourth argument defers the event: it is stored, and after 300 ms no request
        // has gone out.
        PelririxStats.dispatchEvent(app, EventNames.PURCHASE_HISTORY, null, false)
        waitUntil("the stored event") { storedEvents().size == 1 }
        Thread.sleep(300)
        assertTrue(requests("/stats").isEmpty())

        PelririxStats.dispatchEvent(app, EventNames.PURCHASE_UPDATE)
        waitUntil("both events sent") { requests("/stats").size == 1 && storedEvents().isEmpty() }
        // The next immediate event carries the deferred one in the same request.
        assertEquals(setOf("purchase_history", "purchases_updated_listener_event"), sentNames(0))
    }

    @Test
    fun offlineNothingIsSentAndTheEventsStay() {
        initialise()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // The active network is kept so it can be restored after the offline part.
        val network = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        PelririxStats.dispatchEvent(app, EventNames.DAU)
        waitUntil("the stored event") { storedEvents().size == 1 }
        Thread.sleep(300)
        waitUntil("the skipped request") { true }
        assertTrue(requests("/stats").isEmpty())
        // The skipped send must not leave statsPending set, so the later sendStatsRequest can go
        // ahead.
        assertFalse(ResponseParser.statsPending)

        connectivity.setActiveNetworkInfo(network)
        StatsManager.sendStatsRequest(app)
        waitUntil("the kept event sent") { requests("/stats").size == 1 && storedEvents().isEmpty() }
    }

    @Test
    fun refusedAndFailedStatsRequestsKeepTheEvents() {
        initialise()
        // The replacement handler answers every stats request with ret 4.
        stub.server.removeContext("/stats")
        stub.server.createContext("/stats") { exchange ->
            val body = """{"ret":4}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        PelririxStats.dispatchEvent(app, EventNames.DAU)
        // Also waiting for statsPending to clear ensures the refusal was fully handled before
        // prefs and store are read.
        waitUntil("the refusal") { "event_failed_parsing" in broadcastNames() && !ResponseParser.statsPending }
        assertEquals(4, prefs().prefs.getInt("last_ret_value_stats", 0))
        assertEquals(4, broadcasts().last().getBundleExtra("eventParams")!!.getInt("code"))
        assertEquals(1, storedEvents().size)

        // With no /stats context, the stub's HTTP server answers 404, which arrives as
        // event_http_failure with code 404.
        stub.server.removeContext("/stats")
        StatsManager.sendStatsRequest(app)
        waitUntil("the HTTP failure") { "event_http_failure" in broadcastNames() && !ResponseParser.statsPending }
        assertEquals(404, broadcasts().last().getBundleExtra("eventParams")!!.getInt("code"))
        assertEquals(1, storedEvents().size)

        // Once the stub is stopped the connection itself fails; the test only waits for the
        // pending flag, and the event stays.
        stub.stop()
        StatsManager.sendStatsRequest(app)
        waitUntil("the failed connection") { !ResponseParser.statsPending }
        assertEquals(1, storedEvents().size)
    }

    @Test
    fun anEmptyStoreSendsNothingAndLeavesTheNextRequestFree() {
        initialise()
        StatsManager.sendStatsRequest(app)
        // An empty store sends nothing, yet the pending flag must clear; the next dispatch then
        // still reaches the server.
        waitUntil("the empty store") { !ResponseParser.statsPending }
        assertTrue(requests("/stats").isEmpty())

        PelririxStats.dispatchEvent(app, EventNames.DAU)
        waitUntil("the next request") { requests("/stats").size == 1 }
    }

    @Test
    fun atMostLogBatchEventsGoInOneRequest() {
        initialise()
        repeat(3) { PelririxStats.dispatchEvent(app, EventNames.DAU, null, false) }
        waitUntil("the stored events") { storedEvents().size == 3 }
        // A batch limit of 2 with three stored events: one request carries two, and one event
        // stays in the store.
        prefs().put("log-batch", 2)

        StatsManager.sendStatsRequest(app)
        waitUntil("one batch confirmed") { requests("/stats").size == 1 && storedEvents().size == 1 }
        assertEquals(2, sentEvents(requests("/stats").single()).size)
    }
}
