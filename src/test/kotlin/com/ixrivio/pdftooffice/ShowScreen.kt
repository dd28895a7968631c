/*
 * This test renders the running activity's window into a bitmap and saves it as a PNG under
 * target. It then prints every text on the screen in reading order. NATIVE graphics mode makes
 * Robolectric draw real pixels rather than a blank canvas. The test asserts nothing beyond its
 * steps succeeding.
 */
package com.ixrivio.pdftooffice

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: opens MainActivity as a user would, writes the screen to
 * target/screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1900dp-xhdpi")
class ShowScreen {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        // Waits until composition has settled so the drawing is complete.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // At xhdpi's 2 px per dp, the 400 × 1900 dp screen gives a bitmap of about 800 × 3800 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // This path is relative to the JVM's working folder, and target must already exist, since
        // outputStream does not create folders.
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree is walked level by level, and all nodes are sorted top then left.
        // Texts therefore print top to bottom and left to right, and nodes without text add
        // nothing.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList()
        }
        // Prints the file's full path followed by one text per line.
        println("Screen written to ${png.absolutePath}\n" + texts.joinToString("\n"))
    }
}
