/*
 * Keeps the stats library's identifiers, intervals and flags in a private preference file. The
 * account and app id getters read the stored value first. If none is stored, they fall back to the
 * manifest meta-data through a weakly held application context, and they throw when neither gives
 * a non-blank value. The clid is created once and reused after that. Nearly every write uses
 * apply, so the in-memory value changes at once and the disk write happens later;
 * markFirstConfigReceived is the one write that uses commit.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.logging.StatsLogger
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Settings/Preferences object that wraps a [SharedPreferences] object.
 * Stores data such as clid, latest dau, etc.
 * This class provides a wide range of getters, setters and properties for the SharedPreferences' values.
 *
 * Use this class to get quick stats related preference values that you store/get into preferences.
 * */
class StatsPreferences(context: Context) {
    /**
     * Values already stored depend on these exact key strings; changing one leaves older data
     * under the old key unread.
     */
    private val clidKey = "clid"
    private val acidKey = "acid"
    private val apidKey = "apid"
    internal val installReferrerKey = "install_referer"
    internal val advertisingIdKey = "advertising_id"
    private val cgidKey = "cgid"
    private val configIntervalKey = "config_request_interval"
    private val statsIntervalKey = "stats_request_interval"
    /**
     * Default for both intervals when none is stored; the schedulers treat it as hours unless
     * debug logging is on.
     */
    private val defaultIntervalHours = 8

    internal val latestDauTimestampKey = "latest_dau_timestamp"

    internal val logBatchKey = "log_batch"
    internal val logBatchSize = 50

    /**
     * Holds the application context weakly; if it has been collected, the apid and acid lookups
     * skip the manifest and end up throwing.
     */
    private val contextRef = WeakReference(context.applicationContext)
    /**
     * Opened once at construction; every method here reads and writes this same file.
     */
    internal val prefs: SharedPreferences = context.getSharedPreferences("quick_stats", Context.MODE_PRIVATE)

    fun getClid(): String { // Generates clid if it doesn't exist
        var clid = prefs.getString(clidKey, null)
        if (clid == null) {
            // For example "b1-" followed by a random UUID; apply updates the in-memory map at
            // once, so the next call returns this same value.
            clid = "b1-${UUID.randomUUID()}"
            prefs.edit().putString(clidKey, clid).apply()
        }
        return clid
    }

    fun getApid(): String {
        var apidLocal = prefs.getString(apidKey, null)
        if (apidLocal == null) {
            // Falls back to the manifest meta-data and caches the result
            try {
                val context = contextRef.get()
                if (context != null) {
                    val packageManager = context.packageManager
                    // getApplicationInfo throws NameNotFoundException for an unknown package;
                    // metaData is null when the manifest declares none, which raises the
                    // NullPointerException caught below.
                    val applicationInfo = packageManager?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    if (applicationInfo != null) {
                        apidLocal = applicationInfo.metaData.getString("com.pelririx.android.apid")
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                StatsLogger.error(
                    StatsPreferences::class.java,
                    e.message ?: "appId get: NameNotFoundException", e
                )
            } catch (e: NullPointerException) {
                StatsLogger.error(
                    StatsPreferences::class.java,
                    e.message ?: "appId get: NullPointerException", e
                )
            }
            // Runs even when the lookup failed; putString with null removes the key, so the next
            // call tries the manifest again.
            setApid(apidLocal)
        }
        // A blank value is rejected like a missing one: "  " from the manifest throws below. A
        // blank value saved by setApid is non-null, so it skips the fallback and throws on every
        // call.
        if (apidLocal != null && apidLocal.isNotBlank()) {
            return apidLocal
        }

        throw InitException("Please add apid to manifest or call setApid()")
    }

    fun setApid(apid: String?) {
        prefs.edit().putString(apidKey, apid).apply()
    }

    /**
     * Follows the same steps as getApid with the acid key and its own meta-data name; the null,
     * blank and error rules are the same.
     */
    fun getAcid(): String {
        var acidLocal = prefs.getString(acidKey, null)
        if (acidLocal == null) {
            // Falls back to the manifest meta-data and caches the result
            try {
                val context = contextRef.get()
                if (context != null) {
                    val packageManager = context.packageManager
                    val applicationInfo = packageManager?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    if (applicationInfo != null) {
                        acidLocal = applicationInfo.metaData.getString("com.pelririx.android.acid")
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                StatsLogger.error(
                    StatsPreferences::class.java,
                    e.message ?: "accountId get: NameNotFoundException", e
                )
            } catch (e: NullPointerException) {
                StatsLogger.error(
                    StatsPreferences::class.java,
                    e.message ?: "accountId get: NullPointerException", e
                )
            }
            setAcid(acidLocal)
        }
        if (acidLocal != null && acidLocal.isNotBlank()) {
            return acidLocal
        }

        throw InitException("Please add acid to manifest or call setAcid()")
    }

    fun setAcid(acid: String?) {
        prefs.edit().putString(acidKey, acid).apply()
    }

    fun setInstallReferrer(referrer: String?) {
        prefs.edit().putString(installReferrerKey, referrer).apply()
    }

    /**
     * A missing cgid reads as an empty string, never null.
     */
    fun getCgid(): String = prefs.getString(cgidKey, "") ?: ""
    fun setCgid(cgid: String) = prefs.edit().putString(cgidKey, cgid).apply()

    fun getConfigRequestInterval(): Int {
        return prefs.getInt(configIntervalKey, defaultIntervalHours)
    }

    fun getStatsRequestInterval(): Int {
        return prefs.getInt(statsIntervalKey, defaultIntervalHours)
    }

    fun setLatestDauTimestamp(timestamp: Long) {
        prefs.edit().putLong(latestDauTimestampKey, timestamp).apply()
    }

    fun put(key: String, value: Any?) {
        // For example "user-id" is stored as "user_id"; null, and any type other than Int, String,
        // Long or Boolean, is ignored without a write.
        val fixedKey = key.replace("-", "_")
        when (value) {
            is Int -> {
                prefs.edit().putInt(fixedKey, value).apply()
            }
            is String -> {
                prefs.edit().putString(fixedKey, value).apply()
            }
            is Long -> {
                prefs.edit().putLong(fixedKey, value).apply()
            }
            is Boolean -> {
                prefs.edit().putBoolean(fixedKey, value).apply()
            }
        }
    }

    fun setAdvertisingId(advId: String?) {
        prefs.edit().putString(advertisingIdKey, advId).apply()
    }

    fun isFirstConfigReceived() = prefs.getBoolean("first_config_received", false)

    fun markFirstConfigReceived() {
        // commit blocks until the write reaches disk, unlike the apply calls elsewhere in this
        // class.
        prefs.edit().putBoolean("first_config_received", true).commit()
    }
}
