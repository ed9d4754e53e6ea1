/*
 * Tests CyberRepository over a real CyberApiClient and SecureTokenStore against the HTTPS server
 * from the rule. It covers token refresh and retry, error mapping, upload limits checked before
 * sending, and how pairing stores the URL and tokens. Assertions read what the server recorded,
 * such as request counts per path and idempotency keys. So they show what was actually sent, not
 * only what the repository returned.
 */
package com.altevel.ai.data

import androidx.test.core.app.ApplicationProvider
import com.altevel.ai.BuildConfig
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInRule

@RunWith(RobolectricTestRunner::class)
class CyberApiClientTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server
    private lateinit var store: SecureTokenStore
    private lateinit var repo: CyberRepository

    @Before fun start() {
        store = SecureTokenStore(ApplicationProvider.getApplicationContext())
        repo = CyberRepository(CyberApiClient(store))
    }

    private fun pair() = runBlocking { repo.pair(BuildConfig.SERVER_URL, BuildConfig.PAIRING_SECRET, "phone") }
    /**
     * The idempotency keys the server saw for path, one per request, in arrival order.
     */
    private fun keysOf(path: String) = server.idempotencyKeys.filter { it.first == path }.map { it.second }
    /**
     * Runs the suspend call and returns the exception of type T it must throw; no exception, or
     * another type, fails the test.
     */
    private inline fun <reified T : Throwable> fails(noinline call: suspend () -> Any?): T =
        assertThrows(T::class.java) { runBlocking { call() } }

    @Test fun expiredAccessTokenRefreshesOnceAndRetriesWithTheSameKey() = runBlocking {
        pair()
        // The next call meets an expired token, so the client refreshes once and sends the request
        // again.
        server.expireAccessTokens()
        repo.submitLearning("Phishing", "Check sender domains", null)
        assertEquals(1, server.refreshCount)
        assertEquals(listOf("Phishing"), server.submissions.values.map { it.title })
        val keys = keysOf("/v1/learning/submissions")
        assertEquals(2, keys.size)
        // The retry reuses the first attempt's key, and the server records one submission, not
        // two.
        assertEquals(keys[0], keys[1])
    }

    @Test fun otherErrorsReachTheCallerAsTheServerSaysWithoutRefresh() {
        val tokens = pair()
        // An unknown token is passed to the caller as is: no refresh and a single request.
        store.saveTokens(tokens.copy(accessToken = "revoked"))
        val e = fails<ApiException> { repo.status() }
        assertEquals(listOf(401, "INVALID_ACCESS_TOKEN", "The access token is missing or unknown; pair this device"),
            listOf(e.status, e.code, e.message))
        assertEquals(0, server.refreshCount)
        assertEquals(1, server.requestCounts["/v1/status"])
        // Restores the valid tokens so the 404 below comes from the path, not the session.
        store.saveTokens(tokens)
        val missing = fails<ApiException> { repo.skills("nobody") }
        assertEquals(listOf(404, "NOT_FOUND", "Agent nobody does not exist"), listOf(missing.status, missing.code, missing.message))
    }

    @Test fun oversizedOrNonImageUploadsAreRefusedBeforeSending() = runBlocking {
        val conversation = pair().deviceId
        // 6 MiB is 6,291,456 bytes: one byte over is refused, and exactly that size is sent.
        val mib6 = 6 * 1024 * 1024
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        fails<IllegalArgumentException> { repo.sendImage(conversation, null, null, null, "big.png", "image/png", ByteArray(mib6 + 1)) }
        fails<IllegalArgumentException> { repo.sendImage(conversation, null, null, null, "a.gif", "image/gif", png) }
        fails<IllegalArgumentException> { repo.uploadTeachingFile("Big", null, "big.txt", "text/plain", ByteArray(mib6 + 1)) }
        // Only the pairing request reached the server, so all three refusals happened before
        // sending.
        assertEquals(setOf("/v1/auth/pair"), server.requestCounts.keys)
        // Pads the png bytes up to exactly 6 MiB; the server receives all of them.
        repo.sendImage(conversation, null, null, null, "max.png", "image/png", png + ByteArray(mib6 - png.size))
        assertEquals(mib6, server.runs.values.single().image?.size)
    }

    @Test fun pairStoresTheUrlFirstAndTokensOnlyWhenAllFourFieldsParse() {
        assertNull(store.loadTokens())
        val tokens = pair()
        assertEquals(tokens, store.loadTokens())
        // The URL given to pair is stored as the base URL.
        assertEquals(BuildConfig.SERVER_URL, store.baseUrl())
        val half = halfServer()
        try {
            val url = "https://localhost:${half.address.port}"
            // The reply lacks a field, so parsing throws; the new URL is already stored but the
            // earlier tokens remain.
            fails<JSONException> { repo.pair(url, "secret", "phone") }
            assertEquals(url, store.baseUrl())
            assertEquals(tokens, store.loadTokens())
        } finally {
            // Stops the server at once, even when an assertion failed.
            half.stop(0)
        }
    }

    /** Answers every call with a session missing refreshTokenExpiresAt. */
    private fun halfServer(): HttpsServer {
        // Loads the keystore named by system properties, so this server presents the certificate
        // the client accepts from the main server.
        val pass = System.getProperty("standin.storepass").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("standin.keystore")).use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // Port 0 lets the system pick a free port, which the test reads back from address.port.
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            createContext("/") { ex ->
                ex.requestBody.use { it.readBytes() }
                val out = """{"deviceId":"d2","accessToken":"a2","refreshToken":"r2"}""".toByteArray()
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            start()
        }
    }
}
