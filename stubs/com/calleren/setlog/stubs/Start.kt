/*
 * THE START, the host's part only: Robolectric stands in for the phone. It starts the backend
 * replacement (Backend) on 127.0.0.1, installs the key-store stand-in, launches MainActivity, lets it
 * settle, prints the texts that the screen shows and writes a picture of it to target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
package com.calleren.setlog.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.calleren.setlog.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Start {
    @get:Rule val ui = createEmptyComposeRule()

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.children.flatMap { texts(it) }

    private fun screen() = ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }

    @Test fun start() {
        val backend = Backend()
        System.setProperty("setlog.api", backend.start())
        KeyStoreStandIn.install()
        println("backend replacement at ${System.getProperty("setlog.api")}; an operator's invite for a first phone: ${backend.signUpInvite()}")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Settled: what the screen shows has stayed the same for a second.
        var shown = emptyList<String>()
        var since = System.currentTimeMillis()
        ui.waitUntil(20_000) {
            ShadowLooper.idleMainLooper()
            val now = screen()
            if (now != shown) { shown = now; since = System.currentTimeMillis() }
            System.currentTimeMillis() - since > 1_000
        }
        println("The screen shows:")
        shown.forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Picture: target/start.png")
        scenario.close()
        backend.stop()
    }
}
