/*
 * Builds and caches one AES cipher for encryption and one for decryption, both keyed from the
 * device's ANDROID_ID. Each getter creates its cipher lazily through getCipher, which derives a
 * 16-byte key in getDeviceUniqueKey and initialises the cipher in the requested mode. Callers
 * share one Cipher instance per mode. If the algorithm, padding or key fails, the cached value
 * stays null, so the next call tries again.
 */
package com.beltatia.platform.services.purchases.utils

import android.content.Context
import android.provider.Settings
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

internal object CryptoHelper {
    private var cipherDecrypt: Cipher? = null
    private var cipherEncrypt: Cipher? = null

    /**
     * Synchronized on the object, so concurrent first calls build the encryptor only once.
     */
    @JvmStatic
    @Synchronized
    fun getEncryptor(context: Context): Cipher? {
        if (cipherEncrypt == null) {
            cipherEncrypt = getCipher(context, true)
        }
        return cipherEncrypt
    }

    @JvmStatic
    @Synchronized
    fun getDecryptor(context: Context): Cipher? {
        if (cipherDecrypt == null) {
            cipherDecrypt = getCipher(context, false)
        }
        return cipherDecrypt
    }

    private fun getCipher(
        context: Context,
        encrypt: Boolean,
    ): Cipher? {
        var cipher: Cipher?
        var key: SecretKeySpec?
        try {
            // KEY_ALGORITHM serves as both the key algorithm and the whole transformation, so the
            // provider's default AES mode and padding apply.
            key = SecretKeySpec(getDeviceUniqueKey(context), KEY_ALGORITHM)
            cipher = Cipher.getInstance(KEY_ALGORITHM)
        } catch (e: NoSuchAlgorithmException) {
            cipher = null
            key = cipher
        } catch (e: NoSuchPaddingException) {
            cipher = null
            key = cipher
        }
        if (cipher != null) {
            try {
                // On InvalidKeyException the method returns null instead of an uninitialised
                // cipher.
                cipher.init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, key)
            } catch (error: InvalidKeyException) {
                cipher = null
            }
        }
        return cipher
    }

    private fun getDeviceUniqueKey(context: Context): ByteArray {
        // Derives a 16-byte key from ANDROID_ID; a fixed fallback key is used
        // when the id is missing, too short or the known shared emulator value
        val id =
            Settings.Secure
                .getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )?.lowercase(Locale.ENGLISH)
        var deviceKey: ByteArray? = null
        // A length over 14 guarantees at least 15 id bytes, so the loop below falls back only at
        // index 15.
        if (id != null && id.length > 14 && DEVICE_ID != id) {
            try {
                val keyBase = ByteArray(16)
                val idBytes = id.toByteArray(Charsets.UTF_8)
                for (i in keyBase.indices) {
                    if (i < idBytes.size) {
                        keyBase[i] = idBytes[i]
                    } else {
                        // Reached only at i = 15 for a 15-character id, giving 127 / 15 = 8.
                        // Longer ids fill all 16 bytes and their extra bytes are dropped.
                        keyBase[i] = (127 / (i)).toByte()
                    }
                }
                deviceKey = keyBase
            } catch (e: UnsupportedEncodingException) {
                // falls back to the fixed key below
            }
        }
        return deviceKey ?: ByteArray(16)
    }

    private const val KEY_ALGORITHM = "AES"
    private const val DEVICE_ID = "9774d56d682e549c"
}
