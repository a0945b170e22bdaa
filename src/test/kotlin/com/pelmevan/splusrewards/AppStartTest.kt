/*
 * Checks that MainActivity survives its full lifecycle through destroy. It also checks that
 * AppPackage builds exactly eight modules, in this order, under these JavaScript names.
 */
package com.pelmevan.splusrewards

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityLivesAndAppPackageBuildsTheEightModules() {
        // Destroying cancels the flow collectors that onCreate launched in lifecycleScope.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        assertEquals(
            listOf("AdyenModule", "NotiModule", "EncryptionModule", "RNHookModule", "NormalCameraModule",
                "ScanQRCodeModule", "PermissionRequestModule", "SaveFileModule"),
            AppPackage().createNativeModules(context).map { it.name }
        )
    }
}
