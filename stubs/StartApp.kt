// The start of the app on this machine: runs the server stand-in, then MainActivity under
// Robolectric (the app's host here), which pairs with it by itself. Prints the texts the screen
// shows, saves a screenshot and stops the stand-in. Run: see README ("Start the app").
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import com.altevel.ai.MainActivity
import com.altevel.ai.MainViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInRule()).around(compose)

    @Test
    fun start() {
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Command Center").fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty()
        }
        // Then until the first refresh has loaded the server's state.
        compose.waitUntil(15_000) { !ViewModelProvider(compose.activity)[MainViewModel::class.java].state.value.busy }
        compose.waitForIdle()
        println("Screen texts:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("standin.screenshot") ?: "screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()) +
            node.children.flatMap(::texts)
}
