/*
 * Stand-in for the Play Store's install-referrer service, which a device has and the JVM has not.
 * It installs a com.android.vending package that offers the service, and binds the service, through
 * Robolectric, to the install-referrer library's own AIDL stub, which answers each caller with the
 * referrer that the store holds for the caller's package.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

class PlayStoreReferrerStub(private val referrers: Map<String, String>) : IGetInstallReferrerService.Stub() {

    override fun c(request: Bundle): Bundle = Bundle().apply {
        putString("install_referrer", referrers[request.getString("package_name")])
        putLong("referrer_click_timestamp_seconds", 0)
        putLong("install_begin_timestamp_seconds", 0)
    }

    fun install(app: Application) {
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = service.packageName
            longVersionCode = 80837300
        })
        packageManager.addOrUpdateService(ServiceInfo().apply {
            packageName = service.packageName
            name = service.className
        })
        packageManager.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, this)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }
}
