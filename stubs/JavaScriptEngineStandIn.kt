// Stand-in for React Native's JavaScript engine and native libraries, which don't run on a JVM:
// Robolectric shadows that make SoLoader.init and ReactActivityDelegate.loadApp do nothing, so the
// app's Java/Kotlin half starts without them. robolectric.properties registers both.
package com.pelmevan.splusrewards.stubs

import android.content.Context
import com.facebook.react.ReactActivityDelegate
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, exoPackage: Boolean) {
        }
    }
}

@Implements(ReactActivityDelegate::class)
class ShadowReactActivityDelegate {
    @Implementation
    protected fun loadApp(appKey: String) {
    }
}
