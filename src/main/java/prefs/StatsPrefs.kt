/*
 * Keeps the identifiers and settings used for stats reporting in a private SharedPreferences file
 * named "quick_stats". The client id is created and stored on its first read. The acid and apid
 * are read from preferences first; if absent, they are looked up in the manifest meta-data and the
 * result is written back. The acid and apid getters throw InitException when no usable value is
 * found. Writes go through apply, except markFirstConfigReceived, which commits.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.pelririx.android.stats.exceptions.InitException
import java.lang.ref.WeakReference
import java.util.UUID

internal class StatsPrefs(context: Context) {

    private val clidKey = "clid"
    private val acidKey = "acid"
    private val apidKey = "apid"

    private val installRefererKey = "install_referer"
    private val advertisingIdKey = "advertising_id"
    private val cgidKey = "cgid"
    private val configRequestIntervalKey = "config_request_interval"
    private val statsRequestIntervalKey = "stats_request_interval"
    /**
     * Returned by both interval getters when their key is absent; nothing here writes those keys
     * directly, but putValue("config-request-interval", 5) stores 5 under
     * configRequestIntervalKey, because hyphens become underscores.
     */
    private val defaultInterval = 2
    private val latestDauTimestampKey = "latest_dau_timestamp"

    /**
     * If this reference has been cleared, the manifest lookup is skipped, acid/apid stay null and
     * their getters throw.
     */
    private val appContext: WeakReference<Context> = WeakReference(context.applicationContext)

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "quick_stats",
        Context.MODE_PRIVATE
    )


    internal val clientId: String
        get() {
            var clid = prefs.getString(clidKey, null)
            if (clid == null) {
                // A "b0-" prefix plus a random UUID; stored with apply, so every later read
                // returns this same value.
                clid = "b0-${UUID.randomUUID()}"
                prefs.edit().putString(clidKey, clid).apply()
            }
            return clid
        }

    internal var acid: String?
        get() {
            var acid = prefs.getString(acidKey, null)
            if (acid == null) {
                // Not stored yet: read it from the manifest meta-data and store whatever was found
                try {
                    val context = appContext.get()
                    if (context != null) {
                        val applicationInfo = context.packageManager
                            ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

                        if (applicationInfo != null) {
                            // A null metaData bundle (no meta-data in the manifest) raises a
                            // NullPointerException here, which the catch below swallows, leaving
                            // acid null.
                            acid = applicationInfo.metaData.getString("com.pelririx.android.acid")
                        }
                    }
                } catch (nameNotFound: PackageManager.NameNotFoundException) {
                    nameNotFound.printStackTrace()
                } catch (noPointer: NullPointerException) {
                    noPointer.printStackTrace()
                }
                // Stores null as well; in SharedPreferences a null string removes the key, so a
                // failed lookup is retried on the next read instead of being cached.
                this.acid = acid
            }

            // A stored blank value also throws, and because it isn't null, the manifest is not
            // consulted again.
            if (acid.isNullOrBlank()) {
                throw InitException("Please add acid to manifest or call setAcid()")
            }
            return acid
        }
        set(value) {
            prefs.edit().putString(acidKey, value).apply()
        }

    internal var apid: String?
        get() {
            // Same lookup, write-back and validation as acid, using the apid key and its meta-data
            // entry.
            var apid = prefs.getString(apidKey, null)
            if (apid == null) {
                // Not stored yet: read it from the manifest meta-data and store whatever was found
                try {
                    val context = appContext.get()
                    if (context != null) {
                        val applicationInfo = context.packageManager
                            ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

                        if (applicationInfo != null) {
                            apid = applicationInfo.metaData.getString("com.pelririx.android.apid")
                        }
                    }
                } catch (nameNotFound: PackageManager.NameNotFoundException) {
                    nameNotFound.printStackTrace()
                } catch (noPointer: NullPointerException) {
                    noPointer.printStackTrace()
                }
                this.apid = apid
            }

            if (apid.isNullOrBlank()) {
                throw InitException("Please add apid to manifest or call setApid()")
            }
            return apid
        }
        set(value) {
            prefs.edit().putString(apidKey, value).apply()
        }

    internal fun setInstallReferrer(value: String?) {
        prefs.edit().putString(installRefererKey, value).apply()
    }

    internal var cgid: String
        get() = prefs.getString(cgidKey, "") ?: ""
        set(value: String){
            prefs.edit().putString(cgidKey, value).apply()
        }

    internal val configRequestInterval: Int
        get() = prefs.getInt(configRequestIntervalKey, defaultInterval)

    internal val statsRequestInterval: Int
        get() = prefs.getInt(statsRequestIntervalKey, defaultInterval)

    internal fun setLatestDauTimestamp(value: Long) {
        prefs.edit()
            .putLong(latestDauTimestampKey, value)
            .apply()
    }

    /**
     * Only Int, String, Long and Boolean values are written; any other type leaves preferences
     * unchanged.
     */
    internal fun putValue(key: String, obj: Any) {
        val formattedKey = key.replace("-", "_")

        when (obj) {
            is Int -> prefs.edit().putInt(formattedKey, obj).apply()
            is String -> prefs.edit().putString(formattedKey, obj).apply()
            is Long -> prefs.edit().putLong(formattedKey, obj).apply()
            is Boolean -> prefs.edit().putBoolean(formattedKey, obj).apply()
        }
    }

    internal fun setAdvertisingId(value: String?) =
        prefs.edit().putString(advertisingIdKey, value).apply()

    internal fun isFirstConfigReceived(): Boolean =
        prefs.getBoolean("first_config_received", false)

    internal fun markFirstConfigReceived() {
        // commit writes synchronously, so the flag is persisted before this returns, unlike the
        // apply calls elsewhere.
        prefs.edit().putBoolean("first_config_received", true).commit()
    }

}
