/*
 * Opens the real main screen once with native graphics, a fresh database and updates pointed at a
 * dead port. It waits until today's count text is filled, then walks the view tree depth-first,
 * printing each visible TextView's text and hint. Finally it draws the decor view into a bitmap
 * saved as a PNG.
 */
package com.example.nianfo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Not a test: the README's start command. It starts the real MainActivity under Robolectric, prints
// the texts on its screen and saves a screenshot as target/main-screen.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreen {
    @Test fun show() {
        pointUpdates()
        freshDao()
        val activity = launchMain().get()
        idleUntil { activity.findViewById<TextView>(R.id.count_text)!!.text.isNotEmpty() }
        val root = activity.window.decorView
        fun texts(v: View): List<String> = when (v) {
            is TextView -> if (v.visibility == View.VISIBLE) listOf("${v.text} ${v.hint ?: ""}".trim()) else emptyList()
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).filter { it.isNotEmpty() }.forEach(::println)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
