/*
 * Seals strings with AES-GCM: encrypt draws a fresh 12-byte nonce on each call and returns base64
 * of that nonce followed by the ciphertext with its 128-bit tag, and decrypt splits that layout
 * back apart. The aad string is authenticated but not stored, so decrypt must get the same key and
 * aad that encrypt got.
 */
package secrets

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AesGcmCipher {
    private const val NONCE_LENGTH = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    /**
     * Returns 32 random bytes, so cipher() sets up AES-256 with keys made here.
     */
    fun newKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    fun encrypt(key: ByteArray, aad: String, plaintext: String): String {
        val nonce = ByteArray(NONCE_LENGTH).also(random::nextBytes)
        val cipher = cipher(Cipher.ENCRYPT_MODE, key, nonce, aad)
        return Base64.getEncoder().encodeToString(
            nonce + cipher.doFinal(plaintext.toByteArray())
        )
    }

    fun decrypt(key: ByteArray, aad: String, sealed: String): String? {
        return try {
            val bytes = Base64.getDecoder().decode(sealed)
            // A valid sealed value always carries the nonce plus something to
            // authenticate — a bare 12-byte blob must not pass for a value.
            if (bytes.size <= NONCE_LENGTH) return null
            val cipher = cipher(Cipher.DECRYPT_MODE, key, bytes.copyOfRange(0, NONCE_LENGTH), aad)
            // doFinal checks the tag, so a wrong key or aad, or altered bytes, throw a
            // GeneralSecurityException and decrypt returns null.
            cipher.doFinal(bytes, NONCE_LENGTH, bytes.size - NONCE_LENGTH).decodeToString()
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, aad: String): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(aad.toByteArray())
        }
}
