/*
 * Registers native modules with React Native. createNativeModules builds one new instance of each
 * of eight module classes for the given context, and the package supplies no view managers.
 */
package com.pelmevan.splusrewards

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.pelmevan.splusrewards.rn_module.AdyenModule
import com.pelmevan.splusrewards.rn_module.EncryptionModule
import com.pelmevan.splusrewards.rn_module.NormalCameraModule
import com.pelmevan.splusrewards.rn_module.NotiModule
import com.pelmevan.splusrewards.rn_module.PermissionRequestModule
import com.pelmevan.splusrewards.rn_module.RNHookModule
import com.pelmevan.splusrewards.rn_module.SaveFileModule
import com.pelmevan.splusrewards.rn_module.ScanQRCodeModule

class AppPackage : ReactPackage {
    /**
     * Constructor references are listed first, then each is invoked with reactContext. Every call
     * therefore yields fresh module instances, returned in list order.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        mutableListOf<(ReactApplicationContext) -> NativeModule>(
            ::AdyenModule,
            ::NotiModule,
            ::EncryptionModule,
            ::RNHookModule,
            ::NormalCameraModule,
            ::ScanQRCodeModule,
            ::PermissionRequestModule,
            ::SaveFileModule,
        ).map { it(reactContext) }

    /**
     * The empty list means this package contributes no custom native views.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
        emptyList()
}
