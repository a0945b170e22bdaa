/*
 * Checks that each showBigTextNoti call posts its own notification on the "Default" channel. That
 * channel must already exist once MainActivity is set up. The title, short text and big text must
 * land in the standard extras, and tapping must open MainActivity.
 */
package com.pelmevan.splusrewards

import android.app.Notification
import android.app.NotificationManager
import com.pelmevan.splusrewards.rn_module.NotiModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotiModuleTest : AppHostTest() {
    @Test
    fun eachCallPostsABigTextNotificationThatOpensMainActivity() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel("Default"))

        module<NotiModule>().showBigTextNoti("Parking", "Ready", "Your car is ready")
        module<NotiModule>().showBigTextNoti("Parking", "Paid", "Paid in full")

        // Two calls with the same title leave two notifications, so a later call must not replace
        // an earlier one.
        val posted = shadowOf(manager).allNotifications
        assertEquals(2, posted.size)
        // single fails unless exactly one notification has the short text "Ready", which finds it
        // whatever order the shadow lists them in.
        val first = posted.single { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Ready" }
        assertEquals("Default", first.channelId)
        assertEquals("Parking", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Your car is ready", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The pending intent's saved intent is matched by component class name, so it must name
        // MainActivity explicitly.
        assertEquals(MainActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)
    }
}
