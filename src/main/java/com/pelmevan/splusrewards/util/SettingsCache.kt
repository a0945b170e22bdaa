/*
 * Holds string settings in one shared object that reads and writes through SharePreferenceHandler
 * property delegates. The public properties and remove go straight to the handler, so nothing is
 * held here beyond what the delegates keep. The getSetterFactory overloads wrap the handler's
 * string, encrypted string, boolean, int and long delegates in ReadWriteProperty objects that
 * forward each get and set. The companion's get builds the instance lazily from the first handler
 * it receives.
 */
package com.pelmevan.splusrewards.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SettingsCache private constructor(
    private val spHandler: SharePreferenceHandler
) {

    private val encryptionKeySize = Tuple2(512, 501)

    /**
     * Each read and write goes through the handler's string delegate under the key saveCardToken,
     * with null as the default.
     */
    var saveCardToken: String? by spHandler.string(SP_KEY_SAVE_CARD_TOKEN, null)
    /**
     * Backed by the handler key secCode with a null default, in the same way as saveCardToken.
     */
    var encryptedSecurityCode: String? by spHandler.string(SP_KEY_ENCRYPTED_SEC_CODE, null)
    /**
     * Takes the raw preference key; the two properties above are stored under the private keys
     * saveCardToken and secCode.
     */
    fun remove(key: String) {
        spHandler.remove(key)
    }


    private fun getSetterFactory(key: String, encryptionKeySize: Tuple2<Int, Int> = Tuple2(512, 501)): ReadWriteProperty<Any?, String?> {
        return object : ReadWriteProperty<Any?, String?> {
            /**
             * Each returned object owns its own encryptedData delegate, built from the key, a null
             * default and the given size pair; getValue and setValue only forward to it.
             */
            private var delegate: String? by spHandler.encryptedData(key, null, encryptionKeySize)
            override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
                return delegate
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
                delegate = value
            }
        }
    }

    private fun getSetterFactory(key: String, default: String? = null): ReadWriteProperty<Any?, String?> {
        return object : ReadWriteProperty<Any?, String?> {
            /**
             * Plain string variant: reads return the handler's stored value or the given default,
             * and writes replace it.
             */
            private var delegate: String? by spHandler.string(key, default)
            override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
                return delegate
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
                delegate = value
            }
        }
    }

    private fun getSetterFactory(key: String, default: Boolean): ReadWriteProperty<Any?, Boolean> {
        return object : ReadWriteProperty<Any?, Boolean> {
            /**
             * Boolean variant; the non-null default makes the property type non-null Boolean.
             */
            private var delegate: Boolean by spHandler.boolean(key, default)
            override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
                return delegate
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
                delegate = value
            }
        }
    }

    private fun getSetterFactory(key: String, default: Int): ReadWriteProperty<Any?, Int> {
        return object : ReadWriteProperty<Any?, Int> {
            /**
             * Int variant; it forwards to the handler's int delegate in the same way as the other
             * overloads.
             */
            private var delegate: Int by spHandler.int(key, default)
            override fun getValue(thisRef: Any?, property: KProperty<*>): Int {
                return delegate
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
                delegate = value
            }
        }
    }

    private fun getSetterFactory(key: String, default: Long): ReadWriteProperty<Any?, Long> {
        return object : ReadWriteProperty<Any?, Long> {
            /**
             * Long variant; it forwards to the handler's long delegate in the same way.
             */
            private var delegate: Long by spHandler.long(key, default)
            override fun getValue(thisRef: Any?, property: KProperty<*>): Long {
                return delegate
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
                delegate = value
            }
        }
    }

    companion object {
        private const val SP_KEY_SAVE_CARD_TOKEN = "saveCardToken"
        private const val SP_KEY_ENCRYPTED_SEC_CODE = "secCode"

        /**
         * Volatile makes the instance written inside the lock visible to threads that read it
         * without locking.
         */
        @Volatile
        private var sInstance: SettingsCache? = null

        /**
         * Returns the stored instance when there is one; otherwise it builds one from the given
         * handler while holding the companion's lock and stores it. Calls after that return the
         * stored instance and ignore their handler argument.
         */
        @JvmStatic
        fun get(sharePreferenceHandler: SharePreferenceHandler) = sInstance
            ?: synchronized(this) {
                SettingsCache(sharePreferenceHandler).also { sInstance = it }
            }
    }
}
