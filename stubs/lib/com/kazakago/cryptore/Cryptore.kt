// Stand-in for Cryptore (com.kazakago.cryptore): RSA or AES encryption through javax.crypto, with keys held per alias in this process.
package com.kazakago.cryptore

import android.content.Context
import java.security.KeyPair
import java.security.KeyPairGenerator
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

enum class CipherAlgorithm { RSA, AES }

class EncryptResult(val bytes: ByteArray, val cipherIV: ByteArray?)

class DecryptResult(val bytes: ByteArray)

class Cryptore private constructor(private val alias: String, private val algorithm: CipherAlgorithm) {

    class Builder(private val alias: String, private val algorithm: CipherAlgorithm) {
        // Keys live in this process's memory, not in a key store, so the context is not needed.
        fun setContext(context: Context) {}

        fun build() = Cryptore(alias, algorithm)
    }

    fun encrypt(plainByte: ByteArray): EncryptResult {
        val cipher = cipher(Cipher.ENCRYPT_MODE, null)
        return EncryptResult(cipher.doFinal(plainByte), cipher.iv)
    }

    fun decrypt(encryptedByte: ByteArray, cipherIV: ByteArray? = null) =
        DecryptResult(cipher(Cipher.DECRYPT_MODE, cipherIV).doFinal(encryptedByte))

    // RSA encrypts with the public key and decrypts with the private one. AES-GCM makes a new IV
    // for each encryption; decryption needs that IV back.
    private fun cipher(mode: Int, iv: ByteArray?): Cipher = when (algorithm) {
        CipherAlgorithm.RSA -> Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            // Keys are made on first use of an alias and lost when the process ends, so data
            // encrypted in an earlier run cannot be decrypted; Cryptore itself keeps keys in the
            // Android Keystore.
            val pair = synchronized(rsaKeys) {
                rsaKeys.getOrPut(alias) { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
            }
            init(mode, if (mode == Cipher.ENCRYPT_MODE) pair.public else pair.private)
        }
        CipherAlgorithm.AES -> Cipher.getInstance("AES/GCM/NoPadding").apply {
            val key = synchronized(aesKeys) { aesKeys.getOrPut(alias) { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() } }
            if (iv == null) init(mode, key) else init(mode, key, GCMParameterSpec(128, iv))
        }
    }

    companion object {
        private val rsaKeys = HashMap<String, KeyPair>()
        private val aesKeys = HashMap<String, SecretKey>()
    }
}
