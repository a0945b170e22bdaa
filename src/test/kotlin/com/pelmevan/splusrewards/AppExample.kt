package com.pelmevan.splusrewards

import android.app.Notification
import android.app.NotificationManager
import com.facebook.react.bridge.ReactApplicationContext
import com.pelmevan.splusrewards.rn_module.NotiModule
import com.pelmevan.splusrewards.rn_module.RNHookModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Android starts MainApplication, then MainActivity; React Native builds the
 * modules through AppPackage; then, as JavaScript would, it calls two of them.
 * Not run by plain `mvn test`; give -Dtitle, -Dtext and -DbigText.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val modules = AppPackage().createNativeModules(ReactApplicationContext(app)).associateBy { it.name }
        modules.keys.forEach { println("module: $it") }

        (modules["RNHookModule"] as RNHookModule).setEnvIsDev(true)
        println("isDevEnv = ${MainApplication.isDevEnv}")

        (modules["NotiModule"] as NotiModule).showBigTextNoti(
            System.getProperty("title", "Title"), System.getProperty("text", "Text"), System.getProperty("bigText", "Big text")
        )
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification on channel ${it.channelId}:")
            println("  title: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}")
            println("  text: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            println("  big text: ${it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}")
        }
    }
}
