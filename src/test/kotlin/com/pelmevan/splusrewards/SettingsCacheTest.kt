/*
 * Checks SettingsCache and SharePreferenceHandler against the same stored preferences. Values set
 * through the cache are read back by a separate handler's string delegates, and removing one key
 * leaves the other intact. The second test checks that an encryptedData delegate stores ciphertext
 * under its key but reads back as plaintext.
 */
package com.pelmevan.splusrewards

import com.pelmevan.splusrewards.util.KeyStoreEncryption
import com.pelmevan.splusrewards.util.SettingsCache
import com.pelmevan.splusrewards.util.SharePreferenceHandler
import com.pelmevan.splusrewards.util.Tuple2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsCacheTest : AppHostTest() {
    @Test
    fun cachedValuesOutliveTheHandlerUntilRemoved() {
        val cache = SettingsCache.get(SharePreferenceHandler(app))
        cache.saveCardToken = "token-1"
        cache.encryptedSecurityCode = "sec-1"

        val reader = SharePreferenceHandler(app)
        // The delegate reads storage on every access, which is why token turns null after the
        // remove below without being declared again.
        val token: String? by reader.string("saveCardToken", null)
        // The cache's encryptedSecurityCode property is stored under the key "secCode", not under
        // its own name.
        val secCode: String? by reader.string("secCode", null)
        assertEquals("token-1", token)
        assertEquals("sec-1", secCode)

        cache.remove("saveCardToken")
        assertNull(token)
        assertEquals("sec-1", secCode)
    }

    @Test
    fun encryptedDataStoresCipherTextAndReadsPlainText() {
        KeyStoreEncryption.get(app).init("prefs-key")
        val handler = SharePreferenceHandler(app)
        var secret: String? by handler.encryptedData("secret", null, Tuple2(512, 501))
        val stored: String? by handler.string("secret", null)
        secret = "1234"
        assertNotEquals("1234", stored)
        // The stored text decrypts with the KeyStoreEncryption initialised above, so the delegate
        // encrypts with that same shared instance and key.
        assertEquals("1234", KeyStoreEncryption.get(app).decrypt(stored))
        assertEquals("1234", secret)
    }
}
