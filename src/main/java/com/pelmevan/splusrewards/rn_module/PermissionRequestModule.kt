/*
 * Lets JavaScript ask for an Android runtime permission by putting the permission name and its
 * promise into a PermissionRequestBody and emitting it into MainActivity.permissionRequestFlow.
 * The promise is settled wherever that flow is collected. The companion check tests names against
 * the fields of Manifest.permission by reflection.
 */
package com.pelmevan.splusrewards.rn_module

import android.Manifest
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelmevan.splusrewards.MainActivity
import com.pelmevan.splusrewards.util.getLogWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PermissionRequestModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    @ReactMethod
    fun request(permissionName: String, promise: Promise) {
        // Emitting in a new IO coroutine lets the bridge call return at once, and any suspension
        // of emit happens off the bridge thread.
        CoroutineScope(Dispatchers.IO).launch {
            MainActivity.permissionRequestFlow.emit(
                PermissionRequestBody(
                    permissionName,
                    promise
                )
            )
        }
    }

    companion object {
        // Looks up the part after "permission." as a field of Manifest.permission
        fun permissionExist(permissionName: String): Boolean {
            return try {
                // For "android.permission.CAMERA" this looks up "CAMERA", and a name without
                // "permission." is used whole. Only whether the lookup throws decides the result,
                // since the field value is ignored.
                Manifest.permission::class.java.getField(permissionName.split("permission.").last())
                true
            } catch (e: NoSuchFieldException) {
                getLogWrapper().e(
                    "PermissionRequestModule",
                    "$permissionName is not a valid permission"
                )
                false
            }
        }
    }

    data class PermissionRequestBody(
        val permissionName: String,
        val promise: Promise
    )

    override fun getName(): String {
        return "PermissionRequestModule"
    }

}
