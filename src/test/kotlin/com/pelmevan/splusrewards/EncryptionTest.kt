/*
 * Checks string encryption both through EncryptionModule, which answers through promises, and
 * directly through KeyStoreEncryption. Each test starts from AppHostTest, which registers the
 * in-memory keystore before anything asks for a key.
 */
package com.pelmevan.splusrewards

import com.pelmevan.splusrewards.rn_module.EncryptionModule
import com.pelmevan.splusrewards.util.KeyStoreEncryption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptionTest : AppHostTest() {
    /**
     * Gives the call a fresh promise and reads its value at once, with no looper idling, so the
     * module must settle before returning. A rejection leaves value null, which the caller's !!
     * turns into a failure.
     */
    private fun settle(call: (JsPromise) -> Unit) = JsPromise().also(call).value as String?

    @Test
    fun moduleEncryptsThenDecryptsThroughTheKeyStore() {
        val encryption = module<EncryptionModule>()
        encryption.init("module-key")
        val text = settle { encryption.encrypt("card 4111", it) }!!
        // The encrypted text must contain exactly one comma, which splits it into two parts.
        assertEquals(2, text.split(",").size)
        assertEquals("card 4111", settle { encryption.decrypt(text, it) })
    }

    @Test
    fun randomIvAliasKeptAndMalformedTexts() {
        val keyStore = KeyStoreEncryption.get(app)
        keyStore.init("rules-key")
        val first = keyStore.encrypt("same")!!
        val second = keyStore.encrypt("same")!!
        assertNotEquals(first, second)

        // Switching to another alias and back must keep the first key rather than make a new one,
        // since both earlier texts still decrypt.
        keyStore.init("other-key")
        keyStore.init("rules-key")
        assertEquals("same", keyStore.decrypt(first))
        assertEquals("same", keyStore.decrypt(second))
        assertNull(keyStore.decrypt("no separator here"))
        assertNull(keyStore.decrypt(null))
    }
}
