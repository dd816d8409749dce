/*
 * Fills a request body with a command object that holds a config object describing the device, the
 * app and the identifiers kept in local preferences. Identifier values are read from the local
 * preferences each time they are needed, while the telephony and package lookups run inline during
 * invoke. A referrer or advertising id passed to the constructor takes priority over the copy
 * stored in preferences. Nothing is cached between calls, so every invoke reads current values.
 */
package response

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import quickstats.QuickStats
import quickstats.QuickStats.getAppVersionCode
import quickstats.QuickStats.getOrCreateLocalPrefs

/**
 * Because it is a (JsonBuilder) -> Unit, an instance can be called like a function with the
 * builder to fill.
 */
class RequestInit(private val context: Context, private val referrer: String?, private val advertisingId: String?): (JsonBuilder) -> Unit {

    override fun invoke(json: JsonBuilder) {
        // The resulting shape is {"command":{"config":{...}}}, and every field below goes into the
        // inner config object.
        json.putObject("command") {
            putObject("config") {

                put("cgid", context.getOrCreateLocalPrefs().cgid)
                put("am", QuickStats.getDeviceModel())
                put("av", android.os.Build.VERSION.RELEASE)
                put("acid", context.getOrCreateLocalPrefs().acid)
                put("apid", context.getOrCreateLocalPrefs().apid)
                put("clid", context.getOrCreateLocalPrefs().clientId)
                // replace removes the literal snapshot suffix, so the value sent is the same
                // string without it.
                put("bnid", "stats-apk-1.0.7-SNAPSHOT".replace("-SNAPSHOT", ""))
                put("package", context.applicationContext.packageName)
                // Falls back to the referrer stored in the local preferences
                put("referral", referrer ?: context.getOrCreateLocalPrefs().let { it.prefs.getString(it.installReferrerKey, null) })

                // Mobile country code: first three digits of the network operator
                val telManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)
                // The !! throws if the telephony service is unavailable, and an empty operator
                // string sends 0. For an operator string such as 310260, the first three
                // characters give mcc 310.
                val networkOperator = telManager!!.networkOperator
                put(
                    "mcc",
                    if(TextUtils.isEmpty(networkOperator)) 0 else networkOperator.substring(0, 3).toInt()
                )

                // Mobile network code: the digits after the country code
                val telephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)
                // For the same 310260 example, substring(3) gives 260, and for a five-digit string
                // such as 31026 it gives 26.
                val networkOperator2 = telephonyManager!!.networkOperator
                put(
                    "mnc",
                    if(TextUtils.isEmpty(networkOperator2)) 0 else networkOperator2.substring(3).toInt()
                )

                // Stays null when the package lookup fails or reports no version name; org.json
                // treats a null value in put as a removal, so app-version is then left out.
                var versionNameFromPackageName: String? = null
                try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    packageInfo?.let {
                        versionNameFromPackageName = it.versionName
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                put("app-version", versionNameFromPackageName)

                put("app-version-code", context.getAppVersionCode())

                // Falls back to the advertising id stored in the local preferences
                put("advid", advertisingId ?: context.getOrCreateLocalPrefs().let { it.prefs.getString(it.advertisingIdKey, null) })
            }
        }
    }
}
