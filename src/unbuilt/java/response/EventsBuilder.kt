/*
 * Builds a flat request body that carries the same device, app and identifier fields as the init
 * request, along with the call group id and an events array. Unlike RequestInit, the fields go at
 * the top level rather than under command and config, and no referrer or advertising id is sent.
 * Each Event is added to the array as the object itself, without any conversion here.
 */
package response

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import events.Event
import org.json.JSONArray
import quickstats.QuickStats
import quickstats.QuickStats.getAppVersionCode
import quickstats.QuickStats.getOrCreateLocalPrefs

class EventsBuilder(private val context: Context, private val events: List<Event>): (JsonBuilder) -> Unit {

    /**
     * Writes straight into the builder it is given, so it needs no nesting through putObject.
     */
    override fun invoke(json: JsonBuilder) {
        json.apply {
            put("am", QuickStats.getDeviceModel())
            put("av", android.os.Build.VERSION.RELEASE)
            put("acid", context.getOrCreateLocalPrefs().acid)
            put("apid", context.getOrCreateLocalPrefs().apid)
            put("clid", context.getOrCreateLocalPrefs().clientId)
            put("bnid", "stats-apk-1.0.7-SNAPSHOT".replace("-SNAPSHOT", ""))
            put("package", context.applicationContext.packageName)

            // Mobile country and network codes taken from the network operator
            val networkOperator = ContextCompat.getSystemService(context, TelephonyManager ::class.java)!!.networkOperator
            // Takes the first three digits of the operator string as the country code, or sends 0
            // when no operator is reported.
            put("mcc", if(TextUtils.isEmpty(networkOperator)) 0 else networkOperator.substring(0, 3).toInt())
            val networkOperator2 = ContextCompat.getSystemService(context, TelephonyManager ::class.java)!!.networkOperator
            // Takes every character after the third as the network code, or sends 0 when the
            // operator string is empty.
            put("mnc", if(TextUtils.isEmpty(networkOperator2)) 0 else networkOperator2.substring(3).toInt())

            // Stays null if the package is not found; org.json then drops the app-version key
            // instead of storing a null.
            var versionNameFromPackageName: String? = null
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                if(packageInfo != null) versionNameFromPackageName = packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            put("app-version", versionNameFromPackageName)

            put("app-version-code", context.getAppVersionCode())

            put("cgid", context.getOrCreateLocalPrefs().cgid)

            val eventsArray =  JSONArray()
            // The array keeps the order of the events list, and an empty list sends an empty
            // array.
            events.forEach { eventsArray.put(it) }
            put("events", eventsArray)
        }
    }
}
