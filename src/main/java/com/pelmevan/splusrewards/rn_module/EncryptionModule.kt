/*
 * Exposes KeyStoreEncryption to JavaScript, fetching the instance through
 * KeyStoreEncryption.get(ctx) on each call. init reports nothing back. encrypt and decrypt pass
 * their String argument, null included, straight through and resolve with whatever comes back.
 */
package com.pelmevan.splusrewards.rn_module

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelmevan.splusrewards.util.KeyStoreEncryption

/** Hands KeyStoreEncryption to JavaScript; a failed encrypt or decrypt resolves null. */
class EncryptionModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    override fun getName(): String {
        return "EncryptionModule"
    }

    @ReactMethod
    fun init(alias: String) {
        KeyStoreEncryption.get(ctx).init(alias)
    }

    @ReactMethod
    fun encrypt(data: String?, promise: Promise) {
        promise.resolve(KeyStoreEncryption.get(ctx).encrypt(data))
    }

    @ReactMethod
    fun decrypt(data: String?, promise: Promise) {
        promise.resolve(KeyStoreEncryption.get(ctx).decrypt(data))
    }
}
