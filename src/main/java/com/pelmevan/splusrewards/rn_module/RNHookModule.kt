/*
 * Exposes one bridge call that lets JavaScript set the app-wide dev flag on MainApplication and
 * pass the same flag to the log wrapper, so both use the same environment.
 */
package com.pelmevan.splusrewards.rn_module

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelmevan.splusrewards.MainApplication
import com.pelmevan.splusrewards.util.getLogWrapper

class RNHookModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    @ReactMethod
    fun setEnvIsDev(isDev: Boolean) {
        MainApplication.isDevEnv = isDev
        getLogWrapper().updateEnv(isDev)
    }

    override fun getName(): String {
        return "RNHookModule"
    }
}
