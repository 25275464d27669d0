package com.example.androidvideo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: launches MainActivity under Robolectric, prints the texts on screen and
 * writes target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * A new activity is launched for this single test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The built-in playlist loads off the main thread; wait until Home has settled.
        compose.waitUntil(15_000) { compose.screenTexts().let { texts -> texts.any { it.startsWith("共 ") } && "正在加载片单…" !in texts } }
        // Lets pending recompositions and layout finish after the texts settle, so the printout
        // and the screenshot show the same frame.
        compose.waitForIdle()
        println("---- screen texts ----")
        compose.screenTexts().forEach(::println)
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The view must be drawn on the UI thread.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory, and target must already exist there or
        // outputStream throws.
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${file.absolutePath}")
    }
}
