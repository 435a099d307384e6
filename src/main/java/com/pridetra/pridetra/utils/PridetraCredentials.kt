/*
 * Saves the username and password in the private "PridetraPrefs" preferences and reads them back.
 * Each value is encrypted with an RSA Cryptore, Base64-encoded on write, and decoded and decrypted
 * on read. Any exception during encryption or decryption is caught and turns into an empty string.
 * A failed store therefore saves an empty entry, and a missing or unreadable entry reads back as
 * an empty string.
 */
package com.pridetra.pridetra.utils

import android.content.Context
import android.util.Base64
import androidx.preference.PreferenceManager
import com.kazakago.cryptore.CipherAlgorithm
import com.kazakago.cryptore.Cryptore

/**
 * Keeps the username and password in the "PridetraPrefs" preferences, each RSA-encrypted and then
 * Base64-encoded.
 */
class PridetraCredentials(val context: Context) {

    val prefName = "PridetraPrefs"
    val userKey = "userName"
    val passwordKey = "password"
    val productId = "productId"

    /**
     * Each alias string is passed to Cryptore.Builder together with its cipher algorithm.
     */
    private enum class Alias(val value : String) {
        RSA("CIPHER_RSA"),
        AES("CIPHER_AES")
    }

    /**
     * Built lazily on its first use, so the Context is only needed once a value is encrypted or
     * decrypted.
     */
    private val cryptoreRSA: Cryptore by lazy {
        Cryptore.Builder(Alias.RSA.value, CipherAlgorithm.RSA)
                .apply {
                    setContext(context)
                }
                .build()
    }

    private val cryptoreAES: Cryptore by lazy {
        Cryptore.Builder(Alias.AES.value, CipherAlgorithm.AES)
                .build()
    }

    private fun encryptRSA(plainStr: String) : String {
        return try {
            // The text is turned into bytes with the platform default charset, and decryptRSA
            // rebuilds the String with that same charset.
            val encrypted = cryptoreRSA.encrypt(plainStr.toByteArray()).bytes
            Base64.encodeToString(encrypted, Base64.DEFAULT)
        } catch (e: Exception) {
            // The empty string returned here is the value that the store methods then write.
            e.printStackTrace()
            ""
        }
    }

    private fun decryptRSA(encryptedStr: String) : String {
        return try {
            // Base64.DEFAULT accepts the line breaks that encodeToString adds in encryptRSA.
            val decoded = Base64.decode(encryptedStr, Base64.DEFAULT)
            String(cryptoreRSA.decrypt(decoded).bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private fun encryptAES(plainStr: String) : String{
        return try {
            val result = cryptoreAES.encrypt(plainStr.toByteArray())

            cipherIV = result.cipherIV
            Base64.encodeToString(result.bytes, Base64.DEFAULT)

        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private fun decryptAES(encryptedStr: String) : String{
        return try {
            val decoded = Base64.decode(encryptedStr, Base64.DEFAULT)
            String(cryptoreAES.decrypt(decoded, cipherIV).bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private val CIPHER_IV = "cipher_iv"
    /**
     * Kept as Base64 text in the default preferences, not in "PridetraPrefs". It is null until first
     * set.
     */
    private var cipherIV: ByteArray?
        get() = PreferenceManager.getDefaultSharedPreferences(context).getString(CIPHER_IV, null)?.let {
            Base64.decode(it, Base64.DEFAULT)
        }
        set(value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
                putString(CIPHER_IV, Base64.encodeToString(value, Base64.DEFAULT))
            }.apply()
        }


    fun storeUsername(user: String) {
        val encrypted = encryptRSA(user)
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putString(userKey, encrypted)
        // commit writes to disk synchronously before it returns.
        edit.commit()
    }

    val username: String
        get() {
            val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            // A missing key falls back to the empty string, so the !! below does not throw for an
            // entry that was never stored.
            val raw = prefs.getString(userKey, "")

            return decryptRSA(raw!!)
        }

    fun storePassword(password: String) {
        val encrypted = encryptRSA(password)
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putString(passwordKey, encrypted)
        edit.commit()
    }

    val password: String
        get() {
            val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            // The same empty default applies here, so the decryption gets an empty string when no
            // password was stored.
            val raw = prefs.getString(passwordKey, "")

            return decryptRSA(raw!!)

        }
}
