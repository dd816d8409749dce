/*
 * Checks initialise and the config exchange it starts. initialise sends one /config request whose
 * config object carries the ids, the device fields, and, when known, the referrer and advertising
 * id. The answer's config-params set the cgid, the stats interval and the log batch, and the two
 * periodic workers repeat at that interval. Other tests cover the referrer from the Play Store
 * service or from prefs, the InitException when acid or apid is missing, and initialising once and
 * only in the main process. They also cover stored and broadcast config errors, delivery to each
 * receiver, and requests made while one is in flight.
 */
package com.pelririx.android.stats

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import app.referrer.connectReferrerClient
import app.stats.StatsManager
import app.stats.transport.ConfigRequestInit
import app.stats.transport.JsonBuilder
import app.stats.transport.ResponseParser
import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.exceptions.InitException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import stubs.PlayStoreReferrerStub
import java.util.concurrent.TimeUnit

class InitialiseTest : SdkTest() {

    @Test
    fun setApIdAndSetAcIdAreCarriedByEveryConfigBody() {
        // SdkTest.initialise sets both ids before it calls PelririxStats.initialise.
        initialise(apid = "ap-7", acid = "ac-7")

        val config = requests("/config").single().getJSONObject("command").getJSONObject("config")
        assertEquals("ap-7", config.getString("apid"))
        assertEquals("ac-7", config.getString("acid"))
    }

    @Test
    fun initialiseExchangesConfigAndStartsTheSdk() {
        initialise()

        val config = requests("/config").single().getJSONObject("command").getJSONObject("config")
        for (field in listOf("cgid", "am", "av", "clid", "bnid", "package", "mcc", "mnc", "app-version-code")) {
            assertTrue(field, config.has(field))
        }
        // Both values come from the operator "310260" set in SdkTest: its first three digits give
        // 310 and the rest give 260.
        assertEquals(310, config.getInt("mcc"))
        assertEquals(260, config.getInt("mnc"))
        assertFalse("no referrer, Play Store absent", config.has("referral"))
        assertFalse("no advertising id, Play services absent", config.has("advid"))
        // This is the stub's answer to the only exchange; its cgid must be the one now held in
        // prefs.
        val params = stub.exchanges.single().answer!!.getJSONObject("command").getJSONObject("config").getJSONObject("config-params")
        assertEquals(params.getString("cgid"), prefs().getCgid())
        // Both workers below repeat every 8 hours, matching this stored interval of 8.
        assertEquals(8, prefs().getStatsRequestInterval())
        assertEquals(50, prefs().prefs.getInt("log_batch", 0))
        // With no referrer service, "not supported" is broadcast first, then the config request
        // and its answer.
        assertEquals(
            listOf("event_referral_feature_not_supported", "first_config_requested", "first_config_received"),
            broadcastNames()
        )
        // Every broadcast is explicit, addressed to the receiver that SdkTest registers.
        assertTrue(broadcasts().all { it.component == receiver })
        for (work in listOf("quick_config_dispatch_worker", "quick_stats_dispatch_worker")) {
            assertEquals(WorkInfo.State.ENQUEUED, workInfo(work).state)
            assertEquals(TimeUnit.HOURS.toMillis(8), workInfo(work).periodicityInfo!!.repeatIntervalMillis)
        }
        // initialise adds exactly one observer to the fresh process lifecycle registry.
        assertEquals(1, (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun theReferrerOfThePlayStoreServiceIsStoredAndSent() {
        // The stub answers this package's referrer as "utm_source=shop".
        PlayStoreReferrerStub(mapOf(app.packageName to "utm_source=shop")).install(app)
        initialise()
        val config = requests("/config").single().getJSONObject("command").getJSONObject("config")
        assertEquals("utm_source=shop", config.getString("referral"))
        assertFalse(config.has("advid"))
        // The referrer is saved under install_referer, which the next test relies on to skip the
        // service.
        assertEquals("utm_source=shop", prefs().prefs.getString("install_referer", null))
    }

    @Test
    fun aStoredReferrerIsSentWithoutAskingTheService() {
        prefs().setInstallReferrer("utm_source=stored")
        initialise()
        assertEquals("utm_source=stored", requests("/config").single().getJSONObject("command").getJSONObject("config").getString("referral"))
        // No event_referral broadcast shows the service was never asked.
        assertFalse(broadcastNames().any { it!!.startsWith("event_referral") })
    }

    @Test
    fun aReferrerSetupErrorGivesNull() {
        // The connection of this client is ended before use, so connectReferrerClient meets a
        // setup error and calls back once with null.
        val closed = InstallReferrerClient.newBuilder(app).build().apply { endConnection() }
        val answers = mutableListOf<String?>()
        runBlocking { connectReferrerClient(closed, app) { answers.add(it) } }
        assertEquals(listOf<String?>(null), answers)
    }

    @Test
    fun theIdsComeFromTheManifestElseBuildingABodyThrows() {
        // Builds a config body directly, without a request, by applying ConfigRequestInit to a new
        // JsonBuilder.
        val build = { JsonBuilder().also(ConfigRequestInit(app, null, null)) }
        // Prefs must exist before building. acid is checked before apid, so with neither set the
        // acid message comes first.
        StatsManager.getOrCreateLocalPrefs(app)
        assertEquals("Please add acid to manifest or call setAcid()", assertThrows(InitException::class.java) { build() }.message)
        PelririxStats.setAcId(app, "ac-1")
        assertEquals("Please add apid to manifest or call setApid()", assertThrows(InitException::class.java) { build() }.message)

        // An apid in the application's meta-data is enough when setApId was not called.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.pelririx.android.apid", "ap-manifest") }
        assertEquals("ap-manifest", build().getJSONObject("command").getJSONObject("config").getString("apid"))
    }

    @Test
    fun initialiseRunsOnceAndOnlyInTheMainProcess() {
        // A process name with a ":remote" suffix is not the main process, so initialise leaves
        // hasInitialised false and dispatch still throws.
        ShadowApplication.setProcessName("${app.packageName}:remote")
        PelririxStats.initialise(app)
        assertFalse(PelririxStats.hasInitialised)
        assertThrows(InitException::class.java) { PelririxStats.dispatchEvent(app, com.pelririx.android.stats.events.EventNames.DAU) }

        ShadowApplication.setProcessName(app.packageName)
        initialise()
        // A second initialise in the main process: after waiting and 500 ms, still one config
        // request and one observer.
        PelririxStats.initialise(app)
        waitUntil("a second config, were there one") { true }
        Thread.sleep(500)
        assertEquals(1, requests("/config").size)
        assertEquals(1, (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun configErrorsAreStoredAndBroadcast() {
        initialise()
        stub.server.removeContext("/config")
        // Every config answer now carries ret 3 inside command.config.
        stub.server.createContext("/config") { exchange ->
            val body = """{"command":{"config":{"ret":3}}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        StatsManager.sendConfigRequest(app, null, null)
        waitUntil("the refused config") { !ResponseParser.configPending }
        // The ret code is stored under last_ret_value_config and broadcast as event_failed_parsing
        // with that code.
        assertEquals(3, prefs().prefs.getInt("last_ret_value_config", 0))
        val failed = broadcasts().last()
        assertEquals("event_failed_parsing", failed.getStringExtra("eventName"))
        assertEquals(3, failed.getBundleExtra("eventParams")!!.getInt("code"))

        stub.server.removeContext("/config")
        StatsManager.sendConfigRequest(app, null, null)
        waitUntil("the missing config server") { !ResponseParser.configPending }
        val notFound = broadcasts().last()
        assertEquals("event_http_failure", notFound.getStringExtra("eventName"))
        assertEquals(404, notFound.getBundleExtra("eventParams")!!.getInt("code"))

        // Status 500 with length -1 sends no body; the SDK still reports event_http_failure.
        stub.server.createContext("/config") { it.sendResponseHeaders(500, -1) }
        StatsManager.sendConfigRequest(app, null, null)
        waitUntil("the server error without a body") { !ResponseParser.configPending }
        assertEquals("event_http_failure", broadcasts().last().getStringExtra("eventName"))

        stub.stop()
        StatsManager.sendConfigRequest(app, null, null)
        waitUntil("the failed connection") { !ResponseParser.configPending }
        assertEquals("event_http_failure", broadcasts().last().getStringExtra("eventName"))
        // Config failures after the first exchange never broadcast first_config_received again.
        assertEquals(1, broadcastNames().count { it == "first_config_received" })
    }

    @Test
    fun internalEventsGoToEachReceiverWithTheirParams() {
        // A second receiver registered for the same action as SdkTest's receiver.
        val second = ComponentName(app.packageName, "host.OtherReceiver")
        shadowOf(app.packageManager).addOrUpdateReceiver(ActivityInfo().apply {
            packageName = second.packageName
            name = second.className
        })
        shadowOf(app.packageManager).addIntentFilterForReceiver(second, IntentFilter("custom_firebase_event"))
        initialise()
        stub.server.removeContext("/config")
        StatsManager.sendConfigRequest(app, null, null)
        waitUntil("the HTTP failure") { !ResponseParser.configPending }

        // one explicit broadcast a receiver (Robolectric records the one intent that the SDK retargets)
        val failures = broadcasts().filter { it.getStringExtra("eventName") == "event_http_failure" }
        // One failure yields two intents, one addressed to each receiver.
        assertEquals(2, failures.size)
        assertTrue(failures.all { it.component in setOf(receiver, second) })
        assertEquals(404, failures.first().getBundleExtra("eventParams")!!.getInt("code"))
        // Two counts here mean a single first_config_requested, delivered to both receivers.
        assertEquals(2, broadcastNames().count { it == "first_config_requested" })
    }

    @Test
    fun aConfigRequestInFlightMakesTheNextWait() {
        initialise()
        StatsManager.sendConfigRequest(app, null, null)
        // The second call comes while the first is in flight; both still reach the server.
        StatsManager.sendConfigRequest(app, null, null)
        waitUntil("the answer") { !ResponseParser.configPending }
        assertEquals(2, requests("/config").size)
        // Counts threads whose names start with PriorityHandlerThread, so a later request can be
        // shown to add none.
        val threads = { Thread.getAllStackTraces().keys.count { it.name.startsWith("PriorityHandlerThread") } }
        val before = threads()

        StatsManager.sendConfigRequest(app, null, null)
        waitUntil("the next answer") { !ResponseParser.configPending }
        assertEquals(3, requests("/config").size)
        assertEquals("no new threads a request", before, threads())
        // Three config requests still give only one first_config_requested.
        assertEquals(1, broadcastNames().count { it == "first_config_requested" })
    }
}
