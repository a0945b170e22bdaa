/*
 * Backs Kotlin properties with the private "settings" SharedPreferences file. Each factory turns a
 * read lambda and a write lambda over one key into a ReadWriteProperty. The delegate holds no
 * value of its own: each get reads the preferences and each set writes them. encryptedData stores
 * KeyStoreEncryption's output, and it falls back to the default when the key is absent or
 * decryption gives null.
 */
package com.pelmevan.splusrewards.util

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates over one SharedPreferences file. Setting a nullable string to null removes
 * its key.
 */
class SharePreferenceHandler(private val context: Context) {

    private val sp: SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    private fun <T> delegate(
        read: SharedPreferences.() -> T,
        write: SharedPreferences.Editor.(T) -> Unit
    ) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = sp.read()
        // The first apply is Kotlin's scope function, running write on the editor. The second is
        // Editor.apply, which updates memory at once and writes to disk in the background.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = sp.edit().apply { write(value) }.apply()
    }

    fun string(key: String, default: String?) =
        delegate({ getString(key, default) }, { if (it == null) remove(key) else putString(key, it) })

    fun boolean(key: String, default: Boolean) = delegate({ getBoolean(key, default) }, { putBoolean(key, it) })

    fun int(key: String, default: Int) = delegate({ getInt(key, default) }, { putInt(key, it) })

    fun long(key: String, default: Long) = delegate({ getLong(key, default) }, { putLong(key, it) })

    /**
     * Stored as KeyStoreEncryption's text and decrypted when read; the pair is the segment sizes
     * handed to decrypt (first) and encrypt (second).
     */
    fun encryptedData(key: String, default: String?, encryptionKeySize: Tuple2<Int, Int>) = delegate(
        { getString(key, null)?.let { KeyStoreEncryption.get(context).decrypt(it, encryptionKeySize.first) } ?: default },
        { value ->
            val encrypted = KeyStoreEncryption.get(context).encrypt(value, encryptionKeySize.second)
            // A null from encrypt removes the key, so the next read returns the default.
            if (encrypted == null) remove(key) else putString(key, encrypted)
        }
    )

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    companion object {
        private const val SP_NAME = "settings"
    }
}
