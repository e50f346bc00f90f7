/*
 * Checks that SecureProfileStore keeps a profile only under encrypted keys, moves a profile from
 * the plain keys to the encrypted ones on load, and clears everything when a stored value cannot
 * be read. Each test saves through one store and loads through a fresh one on the same
 * preferences. The device key store stubs are installed before any store is built.
 */
package com.lordetia.app

import android.content.Context
import com.lordetia.app.data.ConnectionProfile
import com.lordetia.app.data.SecureProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.device.AndroidStoresProvider

@RunWith(RobolectricTestRunner::class)
class SecureProfileStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("connection_profile", Context.MODE_PRIVATE)
    /**
     * The password keeps its spaces, so the round trip shows that values are not trimmed.
     */
    private val profile = ConnectionProfile("127.0.0.1:4443", "alice", " wonderland ")

    init {
        AndroidStoresProvider.install()
    }

    @Test
    fun savedProfileComesBackEncrypted() {
        SecureProfileStore(context).save(profile)
        assertEquals(profile, SecureProfileStore(context).load())
        assertEquals(setOf("encrypted_server", "encrypted_username", "encrypted_password"), preferences.all.keys)
        // Neither the username nor the password may show up in any stored value.
        assertFalse(preferences.all.values.any { "alice" in it.toString() || "wonderland" in it.toString() })
    }

    @Test
    fun legacyProfileMigrates() {
        SecureProfileStore(context).save(profile)
        val encryptedPassword = preferences.getString("encrypted_password", null)
        // The legacy layout has the server and username in plain text, and the password already
        // encrypted as the store wrote it.
        preferences.edit().clear()
            .putString("server", profile.server)
            .putString("username", profile.username)
            .putString("password", encryptedPassword)
            .commit()
        assertEquals(profile, SecureProfileStore(context).load())
        assertEquals(setOf("encrypted_server", "encrypted_username", "encrypted_password"), preferences.all.keys)
    }

    @Test
    fun unreadableValuesWipeTheStore() {
        SecureProfileStore(context).save(profile)
        // A value that is valid Base64 but not a ciphertext the store can open makes load return
        // null and clear every key.
        preferences.edit().putString("encrypted_username", "bm90IGEgY2lwaGVydGV4dA==").commit()
        assertNull(SecureProfileStore(context).load())
        assertTrue(preferences.all.isEmpty())
    }
}
