/*
 * Runs the pairing and session flows through the full app. PairingJobTest starts with a server
 * secret the app lacks, so startup pairing fails until restartServer or a new server lets Retry
 * succeed. SessionJobTest pairs normally and covers settings, Telegram, token rotation, logout and
 * the error dialog. Both check the server's records and SecureTokenStore as well as the screen.
 */
package com.altevel.ai

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import com.altevel.ai.data.SecureTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import stubs.StandInServer
import java.util.concurrent.TimeUnit

/** The stand-in starts with another secret than the app's, so pairing fails until the server is fixed. */
class PairingJobTest : AppTest() {
    /**
     * The server secret for this class only.
     */
    override val pairingSecret = "not-the-app-secret"

    @Test
    fun startShowsConnectingScreenThenPairedTheShellWithItsNavigationBar() {
        waitFor("Not connected to the server.")
        assertTrue(gone("Command Center"))
        restartServer()
        // Retry then pairs and opens the shell with Dashboard selected and five other tabs
        // selectable.
        click("Retry")
        waitFor("Connected to https://localhost:${server.port}")
        compose.onNode(hasText("Dashboard") and isSelected()).assertExists()
        listOf("Chat", "Approvals", "Agents", "Learning", "Scanner").forEach { compose.onNode(hasText(it) and isSelectable()).assertExists() }
    }

    @Test
    fun wrongSecretAndUnreachableServerShowTheErrorAndRetryPairs() {
        waitFor("The pairing secret is wrong")
        assertTrue(server.devices.isEmpty())
        // Stopping the server turns the next Retry into a connection error, which replaces the
        // secret error.
        server.stop()
        click("Retry")
        waitFor("Connection refused")
        assertTrue(gone("The pairing secret is wrong"))
        // A new server from system properties lets the next Retry pair.
        server = StandInServer.fromSystemProperties().start()
        click("Retry")
        waitFor("Command Center")
        settle()
        assertTrue(gone("Connection refused"))
        val tokens = SecureTokenStore(compose.activity).loadTokens()!!
        // Exactly one device is registered, the one whose tokens the app stored.
        assertEquals(setOf(tokens.deviceId), server.devices.keys)
        // Reads the raw preference values; none of the three token fields may appear in them as
        // written.
        val saved = compose.activity.getSharedPreferences("cyber_defense_secure", 0).all.values.joinToString()
        listOf(tokens.deviceId, tokens.accessToken, tokens.refreshToken).forEach { assertFalse(it, it in saved) }
    }
}

/**
 * Without the secret override, startup pairing succeeds and each test begins at the dashboard.
 */
class SessionJobTest : AppTest() {
    @Test
    fun settingsShowTelegramSendATestRotateTheTokenAndLogOut() {
        waitFor("ENGAGE KILL SWITCH")
        settle()
        click("Change Mode / Rotate Token / Logout")
        // No Telegram setup and no events yet; the send button stays disabled until a message is
        // typed.
        waitFor("Not configured • Recent events: 0")
        compose.onNodeWithText("Send test message").assertIsNotEnabled()
        type("Test message", "Hello from the phone")
        click("Send test message")
        waitFor("Recent events: 1")
        assertEquals(listOf("TEST" to "Hello from the phone"), server.telegramEvents.map { it.type to it.text })
        val store = SecureTokenStore(compose.activity)
        val before = store.loadTokens()!!
        click("Rotate Token")
        settle()
        val after = store.loadTokens()!!
        // Rotation makes one refresh call and replaces both tokens.
        assertEquals(1, server.refreshCount)
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
        click("Logout")
        waitFor("Not connected to the server.")
        // Logout clears the stored tokens and returns to the connect screen with Retry.
        assertNull(store.loadTokens())
        compose.onNodeWithText("Retry").assertExists()
    }

    @Test
    fun aFailedCallShowsTheServerMessageUntilOk() {
        waitFor("ENGAGE KILL SWITCH")
        settle()
        // After the restart the server no longer knows the device, so the next call fails with the
        // missing-token message.
        restartServer()
        tap("Refresh")
        val message = "The access token is missing or unknown; pair this device"
        waitFor(message)
        // Ten seconds of looper time pass, showing the error stays until it is dismissed.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        compose.onNodeWithText(message).assertExists()
        click("OK")
        compose.waitUntil { gone(message) }
        // OK clears the view model's error and the dashboard returns.
        assertNull(viewModel.state.value.error)
        waitFor("Command Center")
    }
}
