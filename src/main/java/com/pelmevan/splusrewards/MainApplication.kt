/*
 * Starts the React Native host with developer support off, the MainReactPackage and AppPackage
 * modules and the "index" JavaScript entry. When the process starts on Android 8 or later, it also
 * creates the high-importance "Default" notification channel.
 */
package com.pelmevan.splusrewards

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), AppPackage())

        override fun getJSMainModuleName(): String = "index"
    }

    override fun onCreate() {
        super.onCreate()
        // SoLoader has to be initialised before React Native loads its native libraries.
        SoLoader.init(this, false)
        // NotiModule posts on this channel, which must exist from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this runs
            // on every process start.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("Default", "Default", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    companion object {
        /** Set by JavaScript through RNHookModule; false until it says otherwise. */
        var isDevEnv = false
    }
}
