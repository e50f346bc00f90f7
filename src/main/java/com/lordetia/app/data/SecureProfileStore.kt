/*
 * Keeps one connection profile in a private preferences file, with server, username and password
 * each encrypted separately by an AES-GCM key held in the Android Keystore. Each stored value is
 * the Base64 of the 12-byte IV followed by the ciphertext and tag. load prefers the encrypted
 * fields and falls back once to the older layout, re-saving what it recovers through save, which
 * also drops the older keys. The constructor calls load, so migration and cleanup happen as soon
 * as the store is created.
 */
package com.lordetia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypt-then-store for the connection profile. The Keystore key is generated
 * on first use.
 */
class SecureProfileStore(context: Context) {

    /**
     * Legacy and encrypted keys all live in this one file, which clear() empties.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The result is discarded; the call is made only for its side effects of migrating, re-saving
     * or wiping stored values.
     */
    init {
        load()
    }

    fun load(): ConnectionProfile? {
        // Even one encrypted key selects this branch, so a partial set never falls through to the
        // legacy path; missing fields decrypt to empty and the profile is rejected below.
        if (ENCRYPTED_KEYS.any(preferences::contains)) {
            val profile = ConnectionProfile.from(
                decrypt(preferences.getString(KEY_ENCRYPTED_SERVER, null)),
                decrypt(preferences.getString(KEY_ENCRYPTED_USERNAME, null)),
                decrypt(preferences.getString(KEY_ENCRYPTED_PASSWORD, null)),
            )
            if (profile != null) {
                removeLegacyValues()
                return profile
            }
            // Decryption failed or the stored fields are incomplete. Wipe the
            // stored values instead of presenting half a profile.
            clear()
            return null
        }

        // One-time migration from the older format that stored server and
        // username as plain values and encrypted only the password. Save
        // the recovered tuple immediately so future startup reads only the
        // encrypted fields.
        val legacyProfile = ConnectionProfile.from(
            preferences.getString(KEY_LEGACY_SERVER, null),
            preferences.getString(KEY_LEGACY_USERNAME, null),
            decrypt(preferences.getString(KEY_LEGACY_PASSWORD, null)),
        )
        // decrypt returns empty for a missing or unreadable password, so a legacy profile survives
        // only when all three values are usable.
        if (legacyProfile != null) {
            save(legacyProfile)
            return legacyProfile
        }

        removeLegacyValues()
        return null
    }

    fun save(profile: ConnectionProfile) {
        // Revalidating trims server and username, since the data class constructor also accepts
        // untrimmed or blank values; an incomplete profile throws instead of being stored.
        val completeProfile = ConnectionProfile.from(
            profile.server,
            profile.username,
            profile.password,
        ) ?: throw IllegalArgumentException("A complete VPN profile is required")

        // One editor writes the new fields and removes the older ones together; apply commits in
        // memory at once and writes to disk in the background.
        preferences.edit()
            .putString(KEY_ENCRYPTED_SERVER, encrypt(completeProfile.server))
            .putString(KEY_ENCRYPTED_USERNAME, encrypt(completeProfile.username))
            .putString(KEY_ENCRYPTED_PASSWORD, encrypt(completeProfile.password))
            .remove(KEY_LEGACY_SERVER)
            .remove(KEY_LEGACY_USERNAME)
            .remove(KEY_LEGACY_PASSWORD)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private fun encrypt(value: String): String {
        // Empty input is stored as empty rather than encrypted, which matches decrypt mapping
        // empty back to empty.
        if (value.isEmpty()) return ""
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        // The key requires randomized encryption, so the cipher picks the IV during init; it is
        // read back and prefixed here. A 5-byte value becomes 12 IV + 5 + 16 tag = 33 bytes, or 44
        // Base64 characters.
        val bytes = ByteBuffer.allocate(cipher.iv.size + ciphertext.size)
            .put(cipher.iv).put(ciphertext).array()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun decrypt(encoded: String?): String {
        val safeEncoded = encoded ?: return ""
        if (safeEncoded.isEmpty()) return ""
        // Any failure, including bad Base64, a too-short value, a missing key or a failed tag
        // check, yields an empty string, which ConnectionProfile.from then rejects.
        return runCatching {
            val bytes = Base64.decode(safeEncoded, Base64.NO_WRAP)
            require(bytes.size > IV_LENGTH_BYTES)
            val iv = bytes.copyOfRange(0, IV_LENGTH_BYTES)
            val ciphertext = bytes.copyOfRange(IV_LENGTH_BYTES, bytes.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(TAG_LENGTH_BITS, iv),
            )
            String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
        }.getOrDefault("")
    }

    private fun getOrCreateKey(): SecretKey {
        // The Keystore is reopened on every call; an existing key under the alias is reused so
        // earlier ciphertext stays decryptable.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private fun removeLegacyValues() {
        preferences.edit()
            .remove(KEY_LEGACY_SERVER)
            .remove(KEY_LEGACY_USERNAME)
            .remove(KEY_LEGACY_PASSWORD)
            .apply()
    }

    companion object {
        private const val PREFERENCES = "connection_profile"

        /**
         * Fields written by the older storage format. They are read only
         * once, then replaced by encrypted equivalents of the *validated*
         * profile, so all three values are migrated together.
         */
        private const val KEY_LEGACY_SERVER = "server"
        private const val KEY_LEGACY_USERNAME = "username"
        private const val KEY_LEGACY_PASSWORD = "password"

        private const val KEY_ENCRYPTED_SERVER = "encrypted_server"
        private const val KEY_ENCRYPTED_USERNAME = "encrypted_username"
        private const val KEY_ENCRYPTED_PASSWORD = "encrypted_password"
        private const val KEY_ALIAS = "anyconnect_profile_key"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_LENGTH_BYTES = 12
        private const val TAG_LENGTH_BITS = 128
        private val ENCRYPTED_KEYS = listOf(
            KEY_ENCRYPTED_SERVER,
            KEY_ENCRYPTED_USERNAME,
            KEY_ENCRYPTED_PASSWORD,
        )
    }
}
