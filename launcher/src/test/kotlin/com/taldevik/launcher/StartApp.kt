/*
 * Launches the app as the home screen would and follows each activity start that stays inside this
 * package. Once the chain settles, the last activity's decor view and every showing dialog serve
 * as roots. texts reads classic views and, for Compose hosts, the semantics tree, and the same
 * roots are drawn into one PNG. NATIVE graphics mode is what lets Robolectric draw real pixels
 * into the bitmap.
 */
package com.taldevik.launcher

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the launcher under Robolectric as its launcher icon would: the manifest's MAIN/LAUNCHER activity,
 * then whatever activity that one starts in this app. Prints the texts on screen and writes
 * target/start-launcher.png. Run by the README's start command (-Dtest=StartApp); not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        var activity: Activity? = null
        // Stops when an intent resolves to no activity or when the activity just built starts
        // nothing more in this package. Each pass builds and fully sets up the next activity.
        while (intent != null) {
            val info = context.packageManager.resolveActivity(intent, 0)?.activityInfo ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<out Activity>
            println("start: ${info.name}")
            activity = Robolectric.buildActivity(type, intent).setup().get()
            // Three seconds of looper time let delayed work run, so a start it makes is caught
            // below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // A start aimed at another package ends the chain, since only this app's activities
            // are built here.
            intent = shadowOf(activity).nextStartedActivity?.takeIf { it.component?.packageName == context.packageName }
        }
        val roots = listOfNotNull(activity?.window?.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).mapNotNull { it.window?.decorView }
        roots.forEach { texts(it).forEach { line -> println("text: $line") } }
        // The first root sets the picture's size. A zero width or height becomes 1, because
        // createBitmap rejects zero.
        val screen = roots.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { view ->
            canvas.save()
            // Each root is centred on the bitmap, so a smaller dialog lands over the middle of the
            // activity.
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start-launcher.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        // Checked before the ViewGroup branch: a Compose host is also a ViewGroup, but its texts
        // live in the semantics tree and not in child views.
        view is ViewRootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // A hidden group is skipped together with all its children.
        view is ViewGroup && view.visibility == View.VISIBLE -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Each node gives its text, its edited text and its content description in that order, with
     * the description in brackets; its children follow depth first.
     */
    private fun semantics(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
        ) + node.children.flatMap { semantics(it) }
}
