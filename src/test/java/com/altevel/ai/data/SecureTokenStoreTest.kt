package com.altevel.ai.data

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import javax.crypto.Cipher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class SecureTokenStoreTest {
    /**
     * A getter, so each use fetches the application context of the test that is currently running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("cyber_defense_secure", Context.MODE_PRIVATE)
    private val tokens = SessionTokens("device-1", "access-1", "refresh-1", "2030-01-01T00:00:00Z")

    @Before fun install() = AndroidKeyStoreStub.install()
    @After fun uninstall() = AndroidKeyStoreStub.uninstall()

    @Test fun sessionRoundTripsEncryptedAndClears() {
        SecureTokenStore(context).saveTokens(tokens)
        assertEquals(tokens, SecureTokenStore(context).loadTokens())
        // Checks the string form of every stored value; finding either token's text would mean it
        // was stored unencrypted.
        assertFalse(prefs.all.values.any { "access-1" in it.toString() || "refresh-1" in it.toString() })
        SecureTokenStore(context).clearTokens()
        assertNull(SecureTokenStore(context).loadTokens())
    }

    @Test fun legacyPerFieldEntriesMigrateToOneEntry() {
        val store = SecureTokenStore(context)
        store.saveTokens(tokens)
        store.clearTokens()
        // Saving at the start makes the store create its key under this alias; the test relies on
        // clearTokens leaving that key in place, because getKey would otherwise give null and init
        // would fail.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("cyber_defense_token_key_v1", null)
        fun seal(value: String) = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key)
            // Each legacy value is the cipher's own IV followed by the GCM ciphertext and tag,
            // Base64 without line breaks.
            Base64.encodeToString(iv + doFinal(value.toByteArray()), Base64.NO_WRAP)
        }
        prefs.edit().putString("device_id", seal("device-1")).putString("access_token", seal("access-1"))
            .putString("refresh_token", seal("refresh-1")).putString("refresh_expires", seal(tokens.refreshExpiresAt)).commit()
        // This first load must both decrypt the four legacy entries and rewrite them.
        assertEquals(tokens, store.loadTokens())
        // Only the combined entry remains, so the migration also removed the four legacy names.
        assertEquals(setOf("session_tokens"), prefs.all.keys)
        // A new instance reads the migrated entry, which shows the result was written to
        // preferences and not only held in memory.
        assertEquals(tokens, SecureTokenStore(context).loadTokens())
    }

    @Test fun refreshKeyStaysPerRefreshTokenUntilItsOwnClear() {
        val store = SecureTokenStore(context)
        val first = store.refreshIdempotencyKey("refresh-1")
        // A second instance gives the same key for the same refresh token, so the key outlives the
        // instance.
        assertEquals(first, SecureTokenStore(context).refreshIdempotencyKey("refresh-1"))
        val second = store.refreshIdempotencyKey("refresh-2")
        assertNotEquals(first, second)
        store.clearRefreshIdempotencyKey(first)
        // Clearing the first key leaves the second untouched, so a clear only affects the key
        // value it is given.
        assertEquals(second, store.refreshIdempotencyKey("refresh-2"))
        store.clearRefreshIdempotencyKey(second)
        // After its own clear, the same refresh token gets a new key.
        assertNotEquals(second, store.refreshIdempotencyKey("refresh-2"))
    }
}
