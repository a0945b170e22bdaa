// Stand-in for the Android Keystore, which Robolectric lacks ("AndroidKeyStore not found"): a
// java.security.Provider named "AndroidKeyStore" with a KeyStore of secret keys and an AES
// KeyGenerator that takes a KeyGenParameterSpec. Keys live in memory for the process; there are no
// certificates. register() installs it; the tests call it where Robolectric starts the app.
package com.pelmevan.splusrewards.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("secret keys only")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("secret keys only")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("keys stay in memory")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")

        /** A random AES key (128 bits unless the spec sets a size), kept under the spec's alias. */
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            // Only the alias and key size are taken from the spec. The Android Keystore also
            // enforces the spec's purposes, block modes, paddings and user-authentication
            // settings, but this stub checks none of them.
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 128) / 8).also { SecureRandom().nextBytes(it) }
            // The key is a SecretKeySpec whose getEncoded returns the raw bytes, unlike Android
            // Keystore keys, whose key material cannot be exported.
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Installs the provider for this Robolectric sandbox's classes. */
        fun register() {
            if (Security.getProvider("AndroidKeyStore")?.javaClass != AndroidKeyStoreStandIn::class.java) {
                Security.removeProvider("AndroidKeyStore")
                Security.addProvider(AndroidKeyStoreStandIn())
            }
        }
    }
}
