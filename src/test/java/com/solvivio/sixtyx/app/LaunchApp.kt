package com.solvivio.sixtyx.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: `mvn -B test -Dtest=LaunchApp` launches MainActivity
 * under Robolectric (the Android host here, with the stand-ins from stubs/), prints the text and
 * controls that the screen shows and saves a picture of it to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // Any clickable node means the first screen has been composed.
        app.waitUntil(20_000) { app.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // No depth limit, so the whole semantics tree is printed.
        println(app.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        // A relative path, resolved against the directory the build runs in.
        val screen = File("target/screen.png")
        // The view is drawn on the UI thread; the NATIVE graphics mode makes draw produce real
        // pixels.
        app.runOnUiThread {
            val view = app.activity.window.decorView
            // The qualifiers give 411x891 dp at xhdpi (2x), so the picture is 822x1782 px.
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            screen.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen saved to ${screen.absolutePath}")
    }
}
