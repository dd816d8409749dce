/*
 * Keeps one shared Room database and one preferences object, both created lazily on first use, and
 * uses them to store, load and delete events and to read settings. The database is reached through
 * the mutex-guarded getDatabase. The preferences are created by getOrCreateLocalPrefs, and that
 * call must come before createEvent, addDausIfMissing or sendConfigRequest, which read localPrefs
 * directly. The network senders check a pending flag in ResponseParser and connectivity, set
 * the flag, then hand off to a coroutine or an HTTP callback. addDausIfMissing compares the last
 * stored DAU timestamp with today, creates a real DAU plus back-dated synthetic ones for skipped
 * days, and queues them for insertion.
 */
package app.stats

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.util.Log
import androidx.room.Room
import androidx.room.RoomSQLiteQuery
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.newStringBuilder
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import app.settings.StatsPreferences
import app.stats.transport.HttpRequestBuilder
import app.stats.transport.ConfigRequestInit
import app.stats.transport.JsonBuilder
import app.stats.transport.NetworkUtils
import app.stats.transport.ResponseParser
import com.pelririx.android.stats.events.EventNames
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.storage.StatsDatabase
import events.payload.Event
import events.payload.FirebaseEventBroadcaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID
import kotlin.time.Duration.Companion.days

internal object StatsManager {
    /**
     * Set once by getDatabase and reused for the life of the process.
     */
    private lateinit var dbInstance: StatsDatabase
    private lateinit var localPrefs: StatsPreferences

    private val dbMutex = Mutex()
    /**
     * The mutex ensures that concurrent first callers build only one database. The application
     * context is used so the database does not hold on to the caller's context.
     */
    suspend fun getDatabase(context: Context) = dbMutex.withLock {
        if (!::dbInstance.isInitialized) dbInstance = Room.databaseBuilder(context.applicationContext, StatsDatabase::class.java, "quickstats-db").build()
        dbInstance
    }

    suspend fun insertEvent(context: Context, event: Event) {
        getDatabase(context).statsDao().insert(event)
        if (StatsLogger.isDebugEnabled())
            StatsLogger.writeLog(Log.DEBUG, StatsManager::class.java, "insertEvent: $event")
    }

    /**
     * Reads at most one batch of rows, sized by the preference stored under logBatchKey with
     * logBatchSize as the default; a limit of 50 returns up to 50 rows. The query has no ORDER BY,
     * so it does not fix which rows come back.
     */
    suspend fun loadEvents(context: Context): List<Event> {
        val database = getDatabase(context)
        val prefs = getOrCreateLocalPrefs(context)
        val limit: Int = prefs.prefs.getInt(prefs.logBatchKey, prefs.logBatchSize)

        val query = RoomSQLiteQuery.acquire("SELECT * FROM event LIMIT (?)", 1)
        query.bindLong(1, limit.toLong())
        database.assertNotSuspendingTransaction()
        val cursor: Cursor = query(database, query, false, null)
        try {
            // Each index lookup throws if the column is absent, so a schema mismatch fails before
            // any row is read.
            val idIndex = getColumnIndexOrThrow(cursor, "id")
            val eventNameIndex = getColumnIndexOrThrow(cursor, "event_name")
            val eventIdIndex = getColumnIndexOrThrow(cursor, "event_id")
            val timeIndex = getColumnIndexOrThrow(cursor, "time")
            val cgidIndex = getColumnIndexOrThrow(cursor, "cgid")
            val optionalParamsIndex = getColumnIndexOrThrow(cursor, "optional_params")
            val events = ArrayList<Event>(cursor.count)
            while (cursor.moveToNext()) {
                val id = cursor.getInt(idIndex)
                val eventNameValue: String? = cursor.getString(eventNameIndex)
                // Stored enum names are mapped back to EventNames
                val eventName: EventNames? = if (eventNameValue == null) {
                    null
                } else {
                    // An unrecognised stored name throws and aborts the whole load. The finally
                    // block still closes the cursor.
                    when (eventNameValue) {
                        "PURCHASE_UPDATE" -> EventNames.PURCHASE_UPDATE
                        "PRODUCTS" -> EventNames.PRODUCTS
                        "DAU" -> EventNames.DAU
                        "PURCHASE_HISTORY" -> EventNames.PURCHASE_HISTORY
                        "PURCHASE_CURRENT" -> EventNames.PURCHASE_CURRENT
                        "AD_VIEWED" -> EventNames.AD_VIEWED
                        else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: $eventNameValue")
                    }
                }
                // The nullable columns are tested with isNull first, so SQL NULL becomes Kotlin
                // null rather than a default value.
                val eventId: String? = if (cursor.isNull(eventIdIndex)) null else cursor.getString(eventIdIndex)
                val time = cursor.getLong(timeIndex)
                val cgid: String? = if (cursor.isNull(cgidIndex)) null else cursor.getString(cgidIndex)
                val optionalParams: String? = if (cursor.isNull(optionalParamsIndex)) null else cursor.getString(optionalParamsIndex)
                events.add(Event(id, eventName!!, eventId!!, time, cgid!!, optionalParams))
            }
            return events
        } finally {
            cursor.close()
            query.release()
        }
    }

    /**
     * Spreads the list into the DAO's vararg insert, so all events go in through a single call.
     */
    suspend fun insertEvents(context: Context, events: List<Event>) {
        getDatabase(context).statsDao().insert(*events.toTypedArray())
    }

    /**
     * Matches rows by event_id, not by the integer id. The number of placeholders equals the list
     * size, so three events give "IN (?,?,?)".
     */
    suspend fun deleteEvents(context: Context, events: ArrayList<Event>) {
        val eventIds: List<String?> = events.map { it.eventId }
        val database = getDatabase(context)
        database.assertNotSuspendingTransaction()
        val builder = newStringBuilder()
        builder.append("DELETE FROM event WHERE event_id IN (")
        appendPlaceholders(builder, eventIds.size)
        builder.append(")")
        val sql = builder.toString()
        val statement: SupportSQLiteStatement = database.compileStatement(sql)
        // SQLite bind indexes start at 1, so each event id is bound in list order.
        var index = 1
        for (eventId in eventIds) {
            if (eventId == null) {
                statement.bindNull(index)
            } else {
                statement.bindString(index, eventId)
            }
            index++
        }
        // The delete commits only if setTransactionSuccessful is reached. If executeUpdateDelete
        // throws, endTransaction rolls the delete back.
        database.beginTransaction()
        try {
            statement.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Throws if getOrCreateLocalPrefs has not run yet, because localPrefs is lateinit.
     */
    fun getLocalPrefs() = localPrefs
    /**
     * Creates the preferences on first call and returns the same instance afterwards. Unlike the
     * database, this step has no lock.
     */
    fun getOrCreateLocalPrefs(context: Context): StatsPreferences {
        if (!StatsManager::localPrefs.isInitialized) localPrefs = StatsPreferences(context)
        return localPrefs
    }

    /**
     * Produces text such as "model=Pixel,manufacturer=Google", with surrounding whitespace trimmed
     * from both values.
     */
    fun getDeviceInfo(): String {
        val model = Build.MODEL.trim()
        val deviceCompany = Build.MANUFACTURER.trim()
        return "model=$model,manufacturer=$deviceCompany"
    }

    /**
     * Uses longVersionCode on API 28 and above and the int versionCode below that. Returns 0 if
     * the package lookup fails.
     */
    fun getAppVersionCode(context: Context): Long {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            StatsLogger.writeLog(
                Log.ERROR,
                StatsManager::class.java,
                e.message ?: "getVersionCode: PackageManager.NameNotFoundException",
                e
            )
            return 0
        }
    }

    /**
     * Returns silently when offline. Setting statsPending before the launch makes later calls
     * return early until the flag is reset.
     */
    fun sendStatsRequest(context: Context) {
        if (ResponseParser.statsPending) {
            if (StatsLogger.isDebugEnabled())
                StatsLogger.writeLog(Log.DEBUG, StatsManager::class.java, "sendStatsRequest: currently dispatching. Wait until next round")
            return
        }

        if (!NetworkUtils.isOnline(context)) return

        ResponseParser.statsPending = true

        // Each call creates a new IO scope, so the request is not tied to any lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            buildAndSendStatsCoroutine(context)
        }
    }

    /**
     * Follows the same gate-then-flag pattern as sendStatsRequest, but logs each reason for
     * skipping.
     */
    fun sendConfigRequest(context: Context, adId: String?, referrer: String?) {
        if (ResponseParser.configPending) {
            if (StatsLogger.isDebugEnabled())
                StatsLogger.writeLog(Log.DEBUG, StatsManager::class.java, "sendConfigRequest: currently dispatching. Wait until next round")
            return
        }

        if (!NetworkUtils.isOnline(context)) {
            if (StatsLogger.isDebugEnabled())
                StatsLogger.writeLog(Log.DEBUG, StatsManager::class.java, "sendConfigRequest: could not request config, no internet connection")
            return
        }

        if (StatsLogger.isDebugEnabled())
            StatsLogger.writeLog(Log.DEBUG, StatsManager::class.java, "sendConfigRequest: requesting config")

        ResponseParser.configPending = true

        // The one-time marker is written with commit, which is synchronous, before the broadcast.
        // Later calls therefore see it and do not send the event again while the preferences
        // persist.
        if (!localPrefs.prefs
                .getBoolean("first_config_requested", false)
        ) {
            localPrefs.prefs
                .edit().putBoolean("first_config_requested", true).commit()
            FirebaseEventBroadcaster.sendFirebaseEvent(context, "first_config_requested", null)
        }

        // The body comes from ConfigRequestInit, and the response is handled by
        // HttpResponseCallback.
        HttpRequestBuilder()
            .apply { url = "https://stats-config.example/config" }
            .setJsonBody(JsonBuilder().also(ConfigRequestInit(context, referrer, adId)))
            .send(HttpResponseCallback(context))
    }

    /**
     * Throws unless the preferences exist. Optional parameters are stored as a JSON string, so
     * mapOf("synthetic" to false) becomes {"synthetic":false}. Each event gets a fresh random
     * UUID, the current time and the stored cgid.
     */
    fun createEvent(eventName: EventNames, optionalParams: Map<String, Any>?): Event {
        if (!::localPrefs.isInitialized) throw Exception("Please initialize QuickStats first by calling Quickstats.initialise()")

        val op = if (optionalParams == null) {
            null
        } else {
            JSONObject(optionalParams)
        }

        val event = Event(
            eventName,
            UUID.randomUUID().toString(),
            System.currentTimeMillis(),
            localPrefs.getCgid(),
            null
        )
        if (op != null) event.optionalParams = op.toString()
        return event
    }

    fun addDausIfMissing(context: Context) {
        // -1 means no DAU timestamp has been stored yet.
        val lastDau = localPrefs.prefs.getLong(localPrefs.latestDauTimestampKey, -1L)

        // Truncates both dates to local midnight and counts days from the start day inclusive to
        // the end day exclusive. A last DAU at 23:00 Monday checked at 08:00 Wednesday yields
        // Monday and Tuesday, so the count is 2. Two times on the same day yield 0.
        fun getDatesBetween(startDate: Date, endDate: Date): ArrayList<Date> {
            val datesInRange = ArrayList<Date>()
            val calendar = GregorianCalendar()
            calendar.time = startDate
            calendar[Calendar.HOUR] = 0
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val endCalendar = GregorianCalendar()
            endCalendar.time = endDate
            endCalendar[Calendar.HOUR] = 0
            endCalendar[Calendar.HOUR_OF_DAY] = 0
            endCalendar[Calendar.MINUTE] = 0
            endCalendar[Calendar.SECOND] = 0
            endCalendar[Calendar.MILLISECOND] = 0
            while (calendar.before(endCalendar)) {
                datesInRange.add(calendar.time)
                calendar.add(Calendar.DATE, 1)
            }
            return datesInRange
        }

        // Without a stored DAU timestamp one DAU is due
        val missingDays = if (lastDau == -1L) {
            1
        } else {
            getDatesBetween(Date(lastDau), Date(System.currentTimeMillis())).size
        }

        // The last DAU's own day is already covered, so only missingDays − 1 days were skipped. In
        // the Monday-to-Wednesday case that is 1 synthetic DAU plus today's real one.
        if (missingDays >= 2) {
            val dauCount = missingDays - 1
            // The timestamp is updated before the events are queued, so another call later today
            // counts 0 missing days.
            localPrefs.setLatestDauTimestamp(System.currentTimeMillis())
            if (StatsLogger.isDebugEnabled()) StatsLogger.writeLog(
                Log.DEBUG,
                StatsManager::class.java,
                "addDausIfMissing: adding 1 DAU for today + synthetic DAU(s)"
            )
            val currentDAU = createEvent(EventNames.DAU, mapOf("synthetic" to false))
            val events: MutableList<Event> = mutableListOf(currentDAU)
            if (StatsLogger.isDebugEnabled()) StatsLogger.writeLog(
                Log.DEBUG,
                StatsManager::class.java,
                "adding $dauCount synthetic DAUs"
            )

            // One synthetic DAU per missing day, each dated one more day before the current DAU
            for (i in 1..dauCount) {
                // i.days is i × 86,400,000 ms, so i = 1 dates the DAU exactly 24 hours before the
                // current one.
                val timestamp = currentDAU.getTime() - i.days.inWholeMilliseconds
                if (!::localPrefs.isInitialized) throw Exception("Please initialize QuickStats first by calling Quickstats.initialise()")
                val op = JSONObject(mapOf("synthetic" to true)).toString()
                // The synthetic flag is passed straight into the constructor as JSON, unlike
                // createEvent, which sets optionalParams after construction.
                val dau = Event(EventNames.DAU, UUID.randomUUID().toString(), timestamp, localPrefs.getCgid(), op)
                events.add(dau)
            }

            // The real DAU and all synthetic DAUs go to processEventsCoroutine as a single
            // list.
            CoroutineScope(Dispatchers.IO).launch {
                processEventsCoroutine(context, events)
            }

        } else if (missingDays == 1) {
            localPrefs.setLatestDauTimestamp(System.currentTimeMillis())

            if (StatsLogger.isDebugEnabled())
                StatsLogger.writeLog(Log.DEBUG, StatsManager::class.java,"addDausIfMissing: adding 1 DAU as synthetic = false")

            val dau = createEvent(EventNames.DAU, mapOf("synthetic" to false))

            CoroutineScope(Dispatchers.IO).launch {
                notifyStatsCoroutine(context, dau)
            }

        } else {
            if (StatsLogger.isDebugEnabled())
                StatsLogger.writeLog(Log.DEBUG, StatsManager::class.java,"addDausIfMissing: no DAUs missing")
        }
    }

    /**
     * On API 28 and above the public Application.getProcessName is used. Below that,
     * ActivityThread is called by reflection, choosing currentProcessName from API 18 onward and
     * currentPackageName before it. Any reflection failure is logged and the method returns null.
     */
    @Suppress("DEPRECATION", "PrivateApi")
    fun getProcessName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()

        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val methodName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName"
            val getProcessName = activityThreadClass.getDeclaredMethod(methodName)
            return getProcessName.invoke(null) as String
        } catch (e: Exception) {
            StatsLogger.writeLog(Log.ERROR, StatsManager::class.java, e.message ?: "getProcessName: exception", e)
        }
        return null
    }

}
