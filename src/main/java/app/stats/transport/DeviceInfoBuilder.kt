/*
 * Fills a JSON object with the device, OS, app and carrier fields plus the queued events for one
 * stats upload. The class is itself a (JsonBuilder) -> Unit, so an instance can be passed wherever
 * a builder block is expected. Each invoke call writes every key into the given builder, and
 * writing a key again overwrites it.
 */
package app.stats.transport

import app.stats.StatsManager

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.pelririx.android.stats.logging.StatsLogger

import org.json.JSONArray

internal class DeviceInfoBuilder(
    private val context: Context,
    private val events: List<Any>
) : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.apply {
            put("am", StatsManager.getDeviceInfo())
            put("av", Build.VERSION.RELEASE)
            put("acid", StatsManager.getOrCreateLocalPrefs(context).getAcid())
            put("apid", StatsManager.getOrCreateLocalPrefs(context).getApid())
            put("clid", StatsManager.getOrCreateLocalPrefs(context).getClid())
            put("bnid", "stats-apk-1.0.10-SNAPSHOT".replace("-SNAPSHOT", ""))
            put("package", context.applicationContext.packageName)

            // networkOperator is the MCC followed by the MNC, so "310260" gives mcc 310 and mnc
            // 260; an empty string gives 0 for both.
            put("mcc", ContextCompat.getSystemService(context, TelephonyManager::class.java)!!.networkOperator.let {
                if (TextUtils.isEmpty(it)) 0 else Integer.parseInt(it.substring(0, 3))
            })
            put("mnc", ContextCompat.getSystemService(context, TelephonyManager::class.java)!!.networkOperator.let {
                if (TextUtils.isEmpty(it)) 0 else Integer.parseInt(it.substring(3))
            })

            val versionName = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                StatsLogger.e(
                    message = e.message ?: "getVersionName: PackageManager.NameNotFoundException",
                    throwable = e
                )
                null
            }

            // When the package lookup fails versionName is null, and org.json's put with a null
            // value removes the key rather than storing null, so app-version is left out.
            put("app-version", versionName)
            put("app-version-code", StatsManager.getAppVersionCode(context))

            put("cgid", StatsManager.getOrCreateLocalPrefs(context).getCgid())

            // Each event object is added to the array as it is.
            put("events", JSONArray().apply { events.forEach { put(it) } })
        }
    }
}
