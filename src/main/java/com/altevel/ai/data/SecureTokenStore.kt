/*
 * Keeps the server URL and session tokens in one private preferences file, encrypting token data
 * with an AES-GCM key held in the Android keystore. saveTokens writes all four tokens as one
 * encrypted JSON entry and deletes the older per-token entries. loadTokens reads that entry or
 * migrates the older ones into it. refreshIdempotencyKey ties a random key to a hash of the
 * refresh token until clearRefreshIdempotencyKey removes it. Encrypted reads return null on any
 * decoding or decryption failure.
 */
package com.altevel.ai.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureTokenStore(context: Context) {
  private val prefs = context.getSharedPreferences("cyber_defense_secure", Context.MODE_PRIVATE)
  /**
   * Every encrypted entry depends on the key under this alias, so a different alias would make
   * existing entries unreadable.
   */
  private val keyAlias = "cyber_defense_token_key_v1"

  fun saveBaseUrl(value: String) {
    // Trailing slashes are stripped before saving, e.g. "host/api//" is stored as "host/api".
    if (!prefs.edit().putString("base_url", value.trimEnd('/')).commit()) {
      throw IllegalStateException("Unable to persist server URL")
    }
  }

  /**
   * The URL is stored in plain text, not through putEncrypted.
   */
  fun baseUrl(): String? = prefs.getString("base_url", null)

  fun saveTokens(tokens: SessionTokens) {
    val payload = JSONObject()
      .put("deviceId", tokens.deviceId)
      .put("accessToken", tokens.accessToken)
      .put("refreshToken", tokens.refreshToken)
      .put("refreshExpiresAt", tokens.refreshExpiresAt)
      .toString()
    putEncrypted("session_tokens", payload)
    // This runs only after putEncrypted has committed, since putEncrypted throws first on failure.
    prefs.edit()
      .remove("device_id")
      .remove("access_token")
      .remove("refresh_token")
      .remove("refresh_expires")
      .commit()
  }

  fun loadTokens(): SessionTokens? {
    // Once the combined entry decrypts, its parse result is final: a missing field makes getString
    // throw, and this returns null without falling back to the older entries.
    getEncrypted("session_tokens")?.let { encoded ->
      return try {
        val json = JSONObject(encoded)
        SessionTokens(
          deviceId = json.getString("deviceId"),
          accessToken = json.getString("accessToken"),
          refreshToken = json.getString("refreshToken"),
          refreshExpiresAt = json.getString("refreshExpiresAt")
        )
      } catch (_: Exception) {
        null
      }
    }
    // Older installs stored each token under its own key; migrate them to the combined entry.
    val legacy = getEncrypted("device_id") ?: return null
    val legacyAccess = getEncrypted("access_token") ?: return null
    val legacyRefresh = getEncrypted("refresh_token") ?: return null
    val legacyExpires = getEncrypted("refresh_expires") ?: return null
    // Re-saving through saveTokens writes the combined entry and deletes the older keys, so the
    // next load takes the first branch.
    return SessionTokens(legacy, legacyAccess, legacyRefresh, legacyExpires)
      .also(::saveTokens)
  }

  fun refreshIdempotencyKey(refreshToken: String): String {
    // A 64-character hex SHA-256 digest is stored instead of the refresh token itself.
    val fingerprint = tokenFingerprint(refreshToken)
    getEncrypted("pending_refresh")?.let { encoded ->
      try {
        val json = JSONObject(encoded)
        if (json.optString("fingerprint") == fingerprint) {
          val existing = json.optString("idempotencyKey")
          // A blank stored key counts as absent, so a new one is generated.
          if (existing.isNotBlank()) return existing
        }
      } catch (_: Exception) {
      }
    }
    // A new key is generated when there is no entry, the entry is unreadable, or the fingerprint
    // belongs to a different refresh token.
    val next = UUID.randomUUID().toString()
    // The key is persisted before it is returned, so later calls with the same token get the same
    // key.
    putEncrypted(
      "pending_refresh",
      JSONObject()
        .put("fingerprint", fingerprint)
        .put("idempotencyKey", next)
        .toString()
    )
    return next
  }

  /**
   * The entry is removed only if it holds the given key, so a stale key cannot clear a newer
   * pending one.
   */
  fun clearRefreshIdempotencyKey(idempotencyKey: String) {
    val encoded = getEncrypted("pending_refresh") ?: return
    // Unreadable recovery state is treated as matching so it gets cleared.
    val matches = try {
      JSONObject(encoded).optString("idempotencyKey") == idempotencyKey
    } catch (_: Exception) {
      true
    }
    if (matches) {
      if (!prefs.edit().remove("pending_refresh").commit()) {
        throw IllegalStateException("Unable to clear refresh recovery state")
      }
    }
  }

  fun clearTokens() {
    // The base URL is kept, and loadTokens returns null afterwards because both the combined and
    // the older token entries are gone.
    if (!prefs.edit()
        .remove("session_tokens")
        .remove("pending_refresh")
        .remove("device_id")
        .remove("access_token")
        .remove("refresh_token")
        .remove("refresh_expires")
        .commit()
    ) {
      throw IllegalStateException("Unable to clear session tokens")
    }
  }

  /**
   * Each byte becomes two lowercase hex digits, e.g. 0x0a becomes "0a".
   */
  private fun tokenFingerprint(value: String) =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  private fun key(): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
    // A key is created only when the alias is missing.
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        keyAlias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build()
    )
    return generator.generateKey()
  }

  // Stored value is Base64 of the 12-byte IV followed by the ciphertext.
  private fun putEncrypted(name: String, value: String) {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key())
    // The ciphertext includes the GCM authentication tag at its end.
    val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
    val payload = cipher.iv + encrypted
    if (!prefs.edit().putString(name, Base64.encodeToString(payload, Base64.NO_WRAP)).commit()) {
      throw IllegalStateException("Unable to persist encrypted session state")
    }
  }

  private fun getEncrypted(name: String): String? {
    val encoded = prefs.getString(name, null) ?: return null
    return try {
      val payload = Base64.decode(encoded, Base64.NO_WRAP)
      // Payloads shorter than 13 bytes cannot hold the IV plus any ciphertext and are rejected
      // before being split.
      if (payload.size < 13) return null
      val iv = payload.copyOfRange(0, 12)
      val ciphertext = payload.copyOfRange(12, payload.size)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The 128-bit tag length matches the tag written at encryption, so tampered data or a
      // changed key makes doFinal throw.
      cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
      String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    } catch (_: Exception) {
      // Any failure, including keystore errors, reads as a missing value.
      null
    }
  }
}
