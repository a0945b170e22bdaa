/*
 * Keeps an AES key in the Android KeyStore under a settable alias and uses it to turn strings into
 * Base64 text and back. Callers take the single instance from get(), call init(alias) to select or
 * create the key, then call encrypt or decrypt, which fetch the key through getAesPrivateKey.
 * Encrypted text is the Base64 ciphertext, a comma, then the Base64 IV. Failures in the public
 * methods are printed and become a null result.
 */
package com.pelmevan.splusrewards.util

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.UnrecoverableEntryException
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class KeyStoreEncryption private constructor(context: Context) {

    private val TAG = "KeyStoreEncryption"

    private val context: Context

    private val KEYSTORE_PROVIDER = "AndroidKeyStore"
    /**
     * Every KeyStore lookup uses this alias, so it must match the one given to init before encrypt
     * or decrypt run.
     */
    private var alias: String = "KS_ALIAS"

    init {
        this.context = context
    }


    /**
     * Loads the Android KeyStore of the current device, or returns null when it is unavailable
     */
    private fun getKeyStore(): KeyStore? {

        var keyStore: KeyStore? = null

        try {

            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
            // The Android KeyStore loads with a null parameter; on failure null is returned, and
            // callers applying !! then throw a NullPointerException.
            keyStore!!.load(null)

        } catch (ex: Exception) {
            logWrapper.e(TAG, "KeyStore Object Null : " + ex.message)
        }

        return keyStore

    }

    private fun isSigningKey(): Boolean {
        try {
            return getKeyStore()!!.containsAlias(this.alias)
        } catch (e: Exception) {
            logWrapper.e(TAG, "KeyStore No Signing Key : " + e.message)
        }
        return false
    }
    private fun isAESKey(): Boolean {
        try {
            // True only when the alias exists and holds a secret key, so an alias holding a key
            // pair counts as missing.
            return if (!getKeyStore()!!.containsAlias(this.alias)){
                false
            }else {
                return getKeyStore()!!.getEntry(this.alias,null) as? KeyStore.SecretKeyEntry != null
            }
        } catch (e: Exception) {
            logWrapper.e(TAG, "KeyStore No Key : " + e.message)
        }
        return false
    }

    /**
     * @return the public key of the alias's certificate, or null
     */
    private fun getPublicKey(): PublicKey? {
        // getCertificate yields null for an alias without a certificate, such as a secret-key
        // entry; only the three caught exception types are absorbed here.
        var publicKey: PublicKey? = null
        try {
            publicKey = getKeyStore()!!.getCertificate(this.alias)?.getPublicKey()
        } catch (ex: UnrecoverableEntryException) {
            logWrapper.e(TAG, "Unrecoverable Entry : " + ex.message)
        } catch (ex: NoSuchAlgorithmException) {
            logWrapper.e(TAG, "No Such Algorithm : " + ex.message)
        } catch (ex: KeyStoreException) {
            logWrapper.e(TAG, "KeyStore Error : " + ex.message)
        }
        return  publicKey
    }
    private fun getPrivateKey(): PrivateKey? {
        var privateKey: PrivateKey? = null
        try {
            privateKey = getKeyStore()!!.getKey(this.alias,null) as PrivateKey?
        } catch (ex: UnrecoverableEntryException) {
            logWrapper.e(TAG, "Unrecoverable Entry : " + ex.message)
        } catch (ex: NoSuchAlgorithmException) {
            logWrapper.e(TAG, "No Such Algorithm : " + ex.message)
        } catch (ex: KeyStoreException) {
            logWrapper.e(TAG, "KeyStore Error : " + ex.message)
        }
        return privateKey
    }
    /**
     * Holds the key generated by init; while null, getAesPrivateKey reads the entry from the
     * KeyStore.
     */
    private var aesPrivateKey: SecretKey? = null
    private fun getAesPrivateKey(): SecretKey{
        if (aesPrivateKey != null) return aesPrivateKey!!
        // The cast throws ClassCastException when the alias holds something other than a secret
        // key; encrypt and decrypt catch it and return null.
        val entry = getKeyStore()!!.getEntry(this.alias, null)
                as KeyStore.SecretKeyEntry
        return entry.getSecretKey()
    }


    /**
     * Generates an AES/CBC/PKCS7Padding key in the KeyStore under the given alias when none exists
     */
    fun init(alias: String) {
        this.alias = alias
        // The key cached for an earlier alias is dropped, so an existing alias is read from the
        // KeyStore.
        aesPrivateKey = null

        // A key is generated only when the alias is absent or not a secret-key entry; an existing
        // AES key is reused.
        if (!isSigningKey() || !isAESKey()) {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
            end.add(Calendar.YEAR, 40)

            try {
                val keyGeneratorInstance: KeyGenerator =
                    KeyGenerator.getInstance("AES", KEYSTORE_PROVIDER)
                // With the KeyStore's default of randomized encryption, the cipher chooses its own
                // IV at encrypt time.
                val parameterSpec = KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or
                            KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
                keyGeneratorInstance.init(parameterSpec)
                aesPrivateKey = keyGeneratorInstance.generateKey()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Example: "hi" is 2 UTF-8 bytes padded to one 16-byte block; the 16-byte ciphertext and
     * 16-byte IV each encode to 24 Base64 characters, joined by a comma. Null input returns null.
     */
    fun encrypt(data: String?, segmentSize: Int = 0): String? {
        if (data == null) return null

        try {
            val input = Cipher.getInstance(encryptionAlgo)
            input.init(Cipher.ENCRYPT_MODE, getAesPrivateKey())

            // The IV is read back from the cipher after init, and it travels with the ciphertext
            // because decrypt needs it.
            val ivString = Base64.encodeToString(input.iv,Base64.DEFAULT)

            val value = data.toByteArray(Charset.forName(charset))
            val full = input.doFinal(value)
            return Base64.encodeToString(full,Base64.DEFAULT) + seperator + ivString

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }

    fun decrypt(encryptedData: String?, segmentSize: Int = 0): String? {
        if (encryptedData == null) return null
        try {
            val output = Cipher.getInstance(encryptionAlgo)
            // Base64 never contains a comma, so the split yields ciphertext then IV; text without
            // a comma makes info[1] throw, and null is returned.
            val info = encryptedData.split(seperator)
            val ciphertext = info[0]
            val ivText = info[1]

            val full = Base64.decode(ciphertext,Base64.DEFAULT)
            val iv = Base64.decode(ivText,Base64.DEFAULT)
            val ivSpec = IvParameterSpec(iv)

            // A wrong key or altered ciphertext that breaks the padding throws in doFinal and also
            // ends in null.
            output.init(Cipher.DECRYPT_MODE,getAesPrivateKey(),ivSpec)

            val decrypted = output.doFinal(full)
            return String(decrypted,Charset.forName(charset))

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }

    /**
     * Runs the cipher separately on consecutive slices of at most segmentSize bytes and
     * concatenates the outputs; for example, 250 bytes with segmentSize 100 gives doFinal calls at
     * offsets 0, 100 and 200 with lengths 100, 100 and 50.
     */
    private fun cipherDoFinal(cipher: Cipher, srcBytes: ByteArray, segmentSize: Int): ByteArray {
        if (segmentSize <= 0)
            throw RuntimeException("Segment size not allow zero.")

        val fullData = ByteArrayOutputStream()
        val maxLen = srcBytes.size
        var offSet = 0
        var i = 0

        while (maxLen - offSet > 0) {
            val outputBytes: ByteArray = if (maxLen - offSet > segmentSize) {
                cipher.doFinal(srcBytes, offSet, segmentSize)
            } else {
                cipher.doFinal(srcBytes, offSet, maxLen - offSet)
            }

            i++
            fullData.write(outputBytes, 0, outputBytes.size)
            // The offset is finished slices times segmentSize, so the loop stops once it reaches
            // the input length.
            offSet = i * segmentSize
        }

        val encryptedData = fullData.toByteArray()

        fullData.close()

        return encryptedData
    }

    private fun hasMarshmallow(): Boolean {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
    }

    private fun hasJellyBan(): Boolean {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
    }



    private val charset = "UTF-8"

    companion object {
        @Volatile private var sInstance: KeyStoreEncryption? = null

        const val KEY_SIZE: Int = 4096
        const val encryptionAlgo = "AES/CBC/PKCS7Padding"
        private const val seperator = ","

        @JvmStatic fun get(context: Context): KeyStoreEncryption {
            return sInstance ?: synchronized(this) {
                sInstance ?: KeyStoreEncryption(context).also { sInstance = it }
            }
        }
    }

}
