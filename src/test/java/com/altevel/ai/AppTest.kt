package com.altevel.ai

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StandInRule
import stubs.StandInServer
import java.util.concurrent.TimeUnit

/**
 * Starts the phone's keystore stand-in and the server stand-in, then MainActivity, which pairs
 * with that server by itself.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    open val pairingSecret: String? = null
    private val standIn = StandInRule { pairingSecret }
    var server: StandInServer
        get() = standIn.server
        set(value) { standIn.server = value }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    val viewModel: MainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** Waits for the text (or node), letting the main looper's clock run so the app's delays pass. */
    fun waitFor(text: String, substring: Boolean = true, timeoutMillis: Long = 15_000) = waitFor(hasText(text, substring), timeoutMillis)
    fun waitFor(node: SemanticsMatcher, timeoutMillis: Long = 15_000) = compose.waitUntil(timeoutMillis) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until no action of the app is running. */
    fun settle(timeoutMillis: Long = 15_000) = compose.waitUntil(timeoutMillis) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        !viewModel.state.value.busy
    }

    fun gone(text: String) = compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty()

    /** Clicks the only node showing [text], or the [index]th one, scrolled into view if it can be. */
    fun click(text: String, index: Int? = null) = (index?.let { compose.onAllNodesWithText(text)[it] } ?: compose.onNodeWithText(text)).run {
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
        performClick()
    }

    /** Clicks [button] in the card that shows [card], then settles. */
    fun clickIn(card: String, button: String) {
        compose.onNode(hasText(button) and hasClickAction() and hasParent(hasAnyChild(hasText(card)))).performClick()
        settle()
    }

    /** Clicks the node with this content description. */
    fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /** Replaces the text of the field with this label (or placeholder, while empty). */
    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Clicks the navigation bar tab [screen] once it is shown and the app settled. */
    fun open(screen: String) {
        val tab = hasText(screen) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        waitFor(tab); settle()
        compose.onNode(tab).performClick()
    }

    fun restartServer() { server.stop(); server = StandInServer.fromSystemProperties().start() }

    fun chatWith(agent: String) { open("Chat"); settle(); click("No agent (global)"); click(agent); settle() }

    /** Chat: sends [text] and waits until it is shown and answered. */
    fun say(text: String) { type("Message", text); tap("Send"); waitFor(text); settle() }

    /** Serves content://picked/NAME as a file named NAME, typed by its extension. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        override fun getType(u: Uri) = mapOf("png" to "image/png", "pdf" to "application/pdf")[u.path!!.substringAfterLast('.')] ?: "text/plain"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(u.lastPathSegment)) }
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    fun picked(name: String, bytes: ByteArray): Uri = Uri.parse("content://picked/" + Uri.encode(name)).also {
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
    }

    /** Answers the last activity started for a result with [data], or cancels it if null; returns its intent. */
    fun answer(data: Intent?): Intent = shadowOf(compose.activity).run {
        nextStartedActivityForResult.intent.also { receiveResult(it, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data) }
    }
}
