/*
 * Sets up the process at startup: it stores the version code, a filtered device model and the
 * first supported ABI on ShuritNet, and forces a Hebrew locale and layout direction onto the base
 * context.
 */
package com.talrivan.chiaki.shurit

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

class ShuritApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Wire build-and-device metadata into the network layer once per process.
        ShuritNet.appVc = ShuritTelemetry.versionCode(this).toString()
        ShuritNet.appModel =
            (Build.MODEL ?: "").filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }.take(60)
        ShuritNet.appAbi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty().take(20)
    }

    override fun attachBaseContext(base: Context) {
        // Pin Hebrew app-wide regardless of the device/region locale.
        val locale = Locale("he")
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        super.attachBaseContext(base.createConfigurationContext(config))
    }
}
