package com.altevel.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStub
import stubs.StandInServer
import java.util.concurrent.TimeUnit

/**
 * Starts the phone's keystore stand-in and the server stand-in, then MainActivity, which pairs
 * with that server by itself.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    open val pairingSecret: String? = null
    lateinit var server: StandInServer
    private val standIn = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStub.install()
            server = (pairingSecret?.let { StandInServer.fromSystemProperties(pairingSecret = it) } ?: StandInServer.fromSystemProperties()).start()
        }
        override fun after() {
            server.stop()
            AndroidKeyStoreStub.uninstall()
        }
    }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /** Waits for the text, letting the main looper's clock run so the app's delays pass. */
    fun waitFor(text: String, substring: Boolean = true, timeoutMillis: Long = 15_000) = compose.waitUntil(timeoutMillis) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    fun open(screen: String) {
        waitFor("Command Center")
        compose.onNodeWithText(screen).performClick()
    }
}
