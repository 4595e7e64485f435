/*
 * Runs the real app in Robolectric on a fixed phone screen (411×891dp, xxhdpi) and records what it
 * shows. Each step settles the main looper and draws the decor view into a PNG. It also appends
 * every semantics text and content description to a report. A tap is done by finding, in the
 * Compose semantics tree, the first clickable node whose own text or a direct child's text
 * contains the label, then invoking its click action. launch.txt is rewritten in full after each
 * step, so it always holds every step so far.
 */
package com.quatano.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app (MainActivity under its real AVPlayerApplication) in Robolectric, then taps the labels
 * given in -Dlaunch.click (comma-separated); after the start and each tap it writes what the screen says to
 * target/launch/launch.txt and a screenshot target/launch/launch-N.png.
 *   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.click=设置
 * Settings stored by the app live under Robolectric's temporary data folder, so each start begins fresh.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    private val out = File("target/launch").absoluteFile.apply { mkdirs() }

    /**
     * 40 rounds of two 50 ms looper advances and a 25 ms real sleep. That is 4 s of looper time
     * and about 1 s of wall time, which lets animations and background work land before a capture.
     */
    private fun settle() = repeat(40) {
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        Thread.sleep(25)
    }

    /**
     * A depth-first search for the Compose view that owns the semantics tree; returns null if
     * there is none.
     */
    private fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Flattens the tree in pre-order, with the node itself first.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun texts(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        val report = StringBuilder()
        fun shot(step: Int, what: String) {
            settle()
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            File(out, "launch-$step.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The unmerged tree keeps child texts on their own nodes, which is why the tap search
            // also looks at direct children.
            val all = nodes(root(decor)!!.semanticsOwner.unmergedRootSemanticsNode)
            report.append("[$what] ").append(all.flatMap(::texts).joinToString(" | ")).append('\n')
            File(out, "launch.txt").writeText(report.toString())
        }
        shot(0, "start")
        // A missing or empty property gives no taps, only the start capture.
        System.getProperty("launch.click").orEmpty().split(',').filter { it.isNotBlank() }.forEachIndexed { i, label ->
            val all = nodes(root(decor)!!.semanticsOwner.unmergedRootSemanticsNode)
            // first() throws if no clickable node matches, which ends the run at that label.
            all.first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && (listOf(n) + n.children).any { label in texts(it) } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            shot(i + 1, "after tapping $label")
        }
    }
}
