/*
 * Drives PermissionRequestModule.request as JavaScript would, against MainActivity running under
 * Robolectric. A user's answer is simulated by waiting for the activity's permission request and
 * feeding a result back through onRequestPermissionsResult. The activity is then paused and
 * resumed, and the test idles until the promise settles. Further cases cover a permission that is
 * already granted, an unknown name, and the permissionExist lookup.
 */
package com.pelmevan.splusrewards

import android.Manifest
import android.content.pm.PackageManager
import com.pelmevan.splusrewards.rn_module.PermissionRequestModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionRequestTest : AppHostTest() {

    /** JavaScript asks; the user answers [grantResult]; what the promise resolves. */
    private fun askAndAnswer(grantResult: Int): Any? {
        val promise = JsPromise()
        val activity = main.get()
        // Remembered so the wait below can tell a new request from the one left by an earlier
        // call, since askAndAnswer runs twice in one test.
        val earlier = shadowOf(activity).lastRequestedPermission
        module<PermissionRequestModule>().request(Manifest.permission.CAMERA, promise)
        // The request may reach the activity only after the main looper runs. The check compares
        // by identity because the second call asks for the same permission as the first.
        idleUntil { shadowOf(activity).lastRequestedPermission !== earlier }
        val request = shadowOf(activity).lastRequestedPermission
        // The promise must still be pending while the answer is outstanding.
        assertFalse(promise.settled)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grantResult))
        // The pause and resume mimic returning from the permission dialog, and the promise is
        // awaited only after them.
        main.pause().resume()
        idleUntil { promise.settled }
        return promise.value
    }

    @Test
    fun askedPermissionResolvesWithTheUsersAnswer() {
        assertEquals(true, askAndAnswer(PackageManager.PERMISSION_GRANTED))
        assertEquals(false, askAndAnswer(PackageManager.PERMISSION_DENIED))
    }

    @Test
    fun grantedResolvesWithoutAskingAndUnknownRejects() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val granted = JsPromise()
        module<PermissionRequestModule>().request(Manifest.permission.CAMERA, granted)
        idleUntil { granted.settled }
        assertEquals(true, granted.value)
        // No request reached the activity, so a granted permission is answered without asking the
        // user.
        assertNull(shadowOf(main.get()).lastRequestedPermission)

        val unknown = JsPromise()
        module<PermissionRequestModule>().request("android.permission.NOT_A_PERMISSION", unknown)
        idleUntil { unknown.settled }
        // An unknown permission name must reject rather than resolve false.
        assertEquals("E_PERMISSION", unknown.code)
    }

    @Test
    fun permissionExistLooksUpTheNameAfterPermissionDot() {
        assertTrue(PermissionRequestModule.permissionExist("android.permission.CAMERA"))
        // Both the full name and the bare constant name pass, so the check does not need the
        // "android.permission." prefix.
        assertTrue(PermissionRequestModule.permissionExist("CAMERA"))
        assertFalse(PermissionRequestModule.permissionExist("android.permission.NOT_A_PERMISSION"))
    }
}
