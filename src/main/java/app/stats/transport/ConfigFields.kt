/*
 * Writes the config-request fields into a supplied JsonBuilder: stored ids from local prefs,
 * device model info, OS release, build tag, package name, referral, carrier MCC and MNC, app
 * version name and code, and advertising ID. ConfigFields is applied as a function to the builder
 * and returns nothing, so all of its output goes through put calls. A referral or advId given to
 * the constructor takes precedence over the value saved in prefs.
 */
package app.stats.transport

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import app.stats.StatsManager
import com.pelririx.android.stats.logging.StatsLogger

class ConfigFields(private val context: Context,private val referral: String?, private val advId: String?): Function1<JsonBuilder, Unit> {
	override fun invoke(builder: JsonBuilder) {
        builder.put("cgid", StatsManager.getOrCreateLocalPrefs(context).getCgid())
		builder.put("am", StatsManager.getDeviceInfo())
		builder.put("av", Build.VERSION.RELEASE)
		builder.put("acid", StatsManager.getOrCreateLocalPrefs(context).getAcid())
        builder.put("apid", StatsManager.getOrCreateLocalPrefs(context).getApid())
		builder.put("clid", StatsManager.getOrCreateLocalPrefs(context).getClid())
		// The "-SNAPSHOT" suffix is stripped, so the tag sent is "stats-apk-1.0.10".
		builder.put("bnid", "stats-apk-1.0.10-SNAPSHOT".replace("-SNAPSHOT", ""))
		builder.put("package", context.applicationContext.packageName)
		// A null referral falls back to the string stored under referralKey, which may itself be
		// null.
		builder.put("referral", referral ?: StatsManager.getOrCreateLocalPrefs(context).let { it.prefs.getString(it.installReferrerKey, null) })
        val telephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
        val networkOperator = telephonyManager.networkOperator
        // networkOperator is the MCC followed by the MNC, e.g. "310260" gives mcc 310 here and mnc
        // 260 below; an empty operator gives 0 for both. The `!!` above throws if no
        // TelephonyManager exists.
        val mcc = if (!TextUtils.isEmpty(networkOperator)) Integer.parseInt(networkOperator.substring(0, 3)) else 0
        builder.put("mcc", mcc)
        val mnc = if (!TextUtils.isEmpty(networkOperator)) Integer.parseInt(networkOperator.substring(3)) else 0
        builder.put("mnc", mnc)
        // A missing package is logged as an error and app-version is put as null.
        val versionName: String? = try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName
        } catch (ex: PackageManager.NameNotFoundException) {
            StatsLogger.writeLog(Log.ERROR, StatsManager::class.java, ex.message ?: "getVersionName: PackageManager.NameNotFoundException", ex)
            null
        }
        builder.put("app-version", versionName)
        builder.put("app-version-code", StatsManager.getAppVersionCode(context))
		builder.put("advid", advId ?: StatsManager.getOrCreateLocalPrefs(context).let { it.prefs.getString(it.advertisingIdKey, null) })
    }
}
