/*
 * Base class for the SDK tests. Before each test it resets the SDK's static state by hand,
 * including through reflection, so each test begins as a new process would. It also installs
 * WorkManager, a broadcast receiver, a network operator and a started server stub; after each test
 * it stops the stub. Tests then call initialise, drive the SDK, and use waitUntil to poll while
 * the main looper runs. The remaining helpers read back what the stub, the local store, prefs,
 * broadcasts and WorkManager hold.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.stats.StatsManager
import app.stats.transport.ResponseParser
import events.payload.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StatsServerStub

/**
 * The host's part for each test: a new process's SDK, WorkManager, a receiver of the SDK's
 * internal events, a device online with a network operator, and the stand-in servers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * startHost registers this receiver, and tests check that broadcasts are addressed to it.
     */
    val receiver = ComponentName("org.robolectric.default", "host.StatsEventReceiver")
    lateinit var stub: StatsServerStub

    @Before
    fun startHost() {
        // The SDK's singletons outlive a test in Robolectric's class loader: start each as a new process would.
        PelririxStats.hasInitialised = false
        // These private StatsManager fields are nulled by reflection, so no database or prefs
        // object carries over from an earlier test.
        for (field in listOf("dbInstance", "localPrefs")) {
            StatsManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(StatsManager, null)
        }
        // Resetting both flags keeps a request left in flight by an earlier test from counting as
        // pending.
        ResponseParser.configPending = false
        ResponseParser.statsPending = false
        // A new LifecycleRegistry starts in INITIALIZED with no observers, which the observer
        // counts in the tests depend on.
        ProcessLifecycleOwner::class.java.getDeclaredField("registry").apply { isAccessible = true }
            .set(ProcessLifecycleOwner.get(), LifecycleRegistry(ProcessLifecycleOwner.get()))

        // SynchronousExecutor runs WorkManager's work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app.packageManager).addOrUpdateReceiver(ActivityInfo().apply {
            packageName = receiver.packageName
            name = receiver.className
        })
        // The filter uses the action the SDK broadcasts, and broadcasts() filters on the same
        // action.
        shadowOf(app.packageManager).addIntentFilterForReceiver(receiver, IntentFilter("custom_firebase_event"))
        // InitialiseTest expects this operator to give mcc 310 and mnc 260.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperator("310260")
        stub = StatsServerStub().start()
    }

    @After
    fun stopHost() = stub.stop()

    fun initialise(apid: String = "ap-1", acid: String = "ac-1") {
        PelririxStats.setApId(app, apid)
        PelririxStats.setAcId(app, acid)
        PelririxStats.initialise(app)
        // Returns only once first_config_received has been broadcast, so the config answer has
        // been handled.
        waitUntil("the first config answer") { "first_config_received" in broadcastNames() }
    }

    /**
     * Polls every 20 ms and idles the main looper each turn so main-thread posts run; past the
     * timeout, check throws IllegalStateException naming what. The last idle runs whatever the
     * final step posted.
     */
    fun waitUntil(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun prefs() = StatsManager.getOrCreateLocalPrefs(app)

    /**
     * loadEvents is a suspend function, so the caller blocks on the IO dispatcher until it
     * returns.
     */
    fun storedEvents(): List<Event> = runBlocking(Dispatchers.IO) { StatsManager.loadEvents(app) }

    /**
     * The lock covers exchanges while the stub may still be adding to them; mapNotNull drops
     * exchanges without a parsed request.
     */
    fun requests(path: String): List<JSONObject> = synchronized(stub.exchanges) {
        stub.exchanges.filter { it.path == path }.mapNotNull { it.request }
    }

    fun sentEvents(request: JSONObject) = request.getJSONObject("stats").getJSONArray("events").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * The intents list is read under its own lock, and only the SDK's action is kept.
     */
    fun broadcasts(): List<Intent> = shadowOf(app).broadcastIntents.let { intents ->
        synchronized(intents) { intents.filter { it.action == "custom_firebase_event" } }
    }

    fun broadcastNames() = broadcasts().map { it.getStringExtra("eventName") }

    /**
     * single() fails unless exactly one work item exists under that unique name.
     */
    fun workInfo(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
}
