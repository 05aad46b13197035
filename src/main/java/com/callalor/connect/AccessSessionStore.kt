/*
 * Keeps one access session across app restarts. The token is encrypted with AES-GCM under an
 * Android Keystore key, using the installation ID as associated data, and stored in private shared
 * preferences next to its expiry and last-validation times. installationId() reads or creates a
 * random ID in the no-backup directory, and save() and load() both feed that ID to the cipher, so
 * a changed ID makes the stored ciphertext fail authentication. load() clears stored data and
 * returns null on incomplete entries, and also deletes the key when decryption or format checks
 * fail.
 */
package com.callalor.connect

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores the active access token encrypted with a non-exportable Android
 * Keystore AES-GCM key.
 */
class AccessSessionStore(private val application: Application) {
    /**
     * The lock stops two first calls from each writing a different ID. A file that is missing,
     * unreadable or not 16 to 64 letters, digits or hyphens is replaced by a fresh random UUID.
     */
    fun installationId(): String = synchronized(INSTALLATION_ID_LOCK) {
        runCatching {
            installationIdFile.readText().trim()
        }
            .getOrNull()
            ?.takeIf { it.matches(INSTALLATION_ID_PATTERN) }
            ?.let { return@synchronized it }

        // The result of mkdirs is ignored; if the file still cannot be written, writeText throws
        // to the caller.
        installationIdFile.parentFile?.mkdirs()
        val generatedId = UUID.randomUUID().toString()
        installationIdFile.writeText(generatedId)
        return@synchronized generatedId
    }

    fun load(): StoredAccessSession? {
        val encrypted = preferences.getString(KEY_ENCRYPTED_TOKEN, null) ?: return null
        val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
        val lastValidatedAt = preferences.getLong(KEY_LAST_VALIDATED_AT, 0L)
        // A token without positive timestamps counts as incomplete, so the preferences are wiped,
        // but the key is kept.
        if (expiresAt <= 0L || lastValidatedAt <= 0L) {
            clear()
            return null
        }

        // GeneralSecurityException covers a failed GCM tag check, for example after the
        // installation ID changed. IllegalArgumentException covers bad Base64 and the require
        // checks in decryptToken.
        val token = try {
            decryptToken(encrypted, installationId())
        } catch (e: GeneralSecurityException) {
            clearCorruptedSession()
            return null
        } catch (e: IllegalArgumentException) {
            clearCorruptedSession()
            return null
        }
        // A decrypted token that fails isValidAccessToken is treated like corrupt ciphertext.
        if (!isValidAccessToken(token)) {
            clearCorruptedSession()
            return null
        }
        return StoredAccessSession(
            token = token,
            expiresAtEpochMs = expiresAt,
            lastValidatedAtEpochMs = lastValidatedAt
        )
    }

    fun save(session: StoredAccessSession) {
        // These checks match the ones load() applies, so a session saved here is not rejected by
        // load() for its timestamps.
        require(isValidAccessToken(session.token)) { "Invalid access token" }
        require(session.expiresAtEpochMs > 0L) { "Invalid access expiry" }
        require(session.lastValidatedAtEpochMs > 0L) { "Invalid validation time" }

        val encrypted = try {
            encryptToken(session.token, installationId())
        } catch (e: GeneralSecurityException) {
            // The unusable key is deleted so getOrCreateKey generates a new one. If the second
            // attempt also throws, nothing is written.
            deleteKey()
            encryptToken(session.token, installationId())
        }

        // commit() writes synchronously, so all three entries are stored together before save
        // returns.
        preferences.edit()
            .putString(KEY_ENCRYPTED_TOKEN, encrypted)
            .putLong(KEY_EXPIRES_AT, session.expiresAtEpochMs)
            .putLong(KEY_LAST_VALIDATED_AT, session.lastValidatedAtEpochMs)
            .commit()
    }

    fun clear() {
        // Removes only the preferences; the Keystore key and the installation ID file remain.
        preferences.edit().clear().commit()
    }

    private val preferences: SharedPreferences = application.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * noBackupFilesDir is excluded from Android auto backup, so the ID stays with this
     * installation.
     */
    private val installationIdFile = File(application.noBackupFilesDir, INSTALLATION_ID_FILE_NAME)

    /**
     * Dropping the key as well means the next save encrypts under a newly generated key.
     */
    private fun clearCorruptedSession() {
        clear()
        deleteKey()
    }

    /**
     * The cipher picks its own 12-byte IV. The output is Base64(iv), a dot, then Base64(ciphertext
     * with tag); a 12-byte IV encodes to 16 characters.
     */
    private fun encryptToken(token: String, installationId: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        cipher.updateAAD(installationId.toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        return listOf(cipher.iv, ciphertext)
            .joinToString(SEPARATOR) { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    private fun decryptToken(stored: String, installationId: String): String {
        // Splitting at the first dot works because Base64 text never contains a dot.
        val parts = stored.split(SEPARATOR, limit = 2)
        require(parts.size == 2) { "Invalid encrypted token" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
        // Any IV length other than 12 bytes is rejected before the cipher is created.
        require(iv.size == GCM_IV_LENGTH_BYTES) { "Invalid token IV" }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        // The AAD must equal the one used at encryption, or doFinal throws AEADBadTagException.
        cipher.updateAAD(installationId.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    /**
     * Opens the Keystore on each call and returns the key under the alias, or generates a 256-bit
     * AES key that never leaves the Keystore.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = keyStore()
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE
        )
        // GCM with no padding matches TRANSFORMATION. Randomized encryption rejects
        // caller-supplied IVs, which is why encryptToken passes none.
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
        keyGenerator.init(builder.build())
        return keyGenerator.generateKey()
    }

    private fun deleteKey() {
        // Failures are swallowed, so cleanup never replaces the exception being handled.
        runCatching { keyStore().deleteEntry(KEY_ALIAS) }
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    private companion object {
        const val PREFERENCES_NAME = "eric_evasion_connect_access"
        const val KEY_ENCRYPTED_TOKEN = "encrypted_access_token"
        const val KEY_EXPIRES_AT = "access_expires_at"
        const val KEY_LAST_VALIDATED_AT = "access_last_validated_at"
        const val INSTALLATION_ID_FILE_NAME = "connect_installation_id"
        const val KEY_ALIAS = "eric_evasion_connect_access_v1"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_IV_LENGTH_BYTES = 12
        const val GCM_TAG_LENGTH_BITS = 128
        const val SEPARATOR = "."
        /**
         * A UUID string has 36 characters of hex digits and hyphens, which fits this pattern.
         */
        val INSTALLATION_ID_PATTERN = Regex("^[A-Za-z0-9-]{16,64}$")
        /**
         * The companion holds the lock, so every store instance shares it.
         */
        val INSTALLATION_ID_LOCK = Any()
    }
}
