/*
 * Drives the app from MainActivity in a Compose test rule under Robolectric, finding nodes by
 * visible text or content description. waitFor polls for up to 10,000 ms until a node with that
 * text exists, and throws on timeout. System pickers are answered through the activity's shadow:
 * the test takes the intent the app just started for a result and sends back a result intent. Some
 * checks read the app container's repositories to confirm what the UI stored.
 */
package com.solvivio.sixtyx.ui.studio

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.app.MainActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Studio, settings and about jobs, from the app's start. */
@RunWith(AndroidJUnit4::class)
class StudioJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun modeHelpJumpAndPremiumValue() {
        // "Help" showing means the start screen is ready.
        waitFor("Help")
        rule.onNodeWithText("Photos").performClick()
        waitFor("Add photos")
        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("Contents").performClick()
        rule.onNodeWithText("Encoding").performClick()
        rule.waitForIdle()
        // The jump lands on the section itself, so the one before it has scrolled away.
        rule.onNodeWithText("The frames are encoded as an H.264 MP4 video when you export.").assertExists()
        assertTrue(rule.onNodeWithText("Each frame is a still picture from the camera, saved in the draft.").isNotDisplayed())
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithContentDescription("Output settings").performClick()
        // A free user tapping a premium-marked frame rate is sent to the purchase screen, which
        // "Restore purchases" identifies.
        rule.onNodeWithText("60 fps · Premium").performClick()
        waitFor("Restore purchases")
    }

    /**
     * Needs a click that has just started an activity for result. It answers that activity with a
     * 64-byte file from the cache folder as the data Uri.
     */
    private fun pick(name: String) {
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        val uri = Uri.fromFile(File(rule.activity.cacheDir, name).apply { writeBytes(ByteArray(64)) })
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun reorderRemoveAllAndSoundtrack() {
        waitFor("Help")
        rule.onNodeWithText("Photos").performClick()
        waitFor("Add photos")
        // Two real photos come back from the system picker; the inspector reads their size.
        rule.onNodeWithText("Add photos").performClick()
        val photos = listOf("a.jpg", "b.jpg").map { name ->
            val file = File(rule.activity.cacheDir, name)
            // Writes a real 8 by 6 JPEG so the stored sizes can be checked against it.
            file.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            Uri.fromFile(file)
        }
        // Two picks are returned as ClipData, the way a multi-select picker does, not as one data
        // Uri.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, photos[0]).apply { addItem(ClipData.Item(photos[1])) } }
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        val drafts = (rule.activity.application as SixtyXApplication).container.draftRepository
        waitFor("Sources (2)")
        assertEquals(listOf(8 to 6, 8 to 6), runBlocking { drafts.observeActive().first()!!.sources.map { it.width to it.height } })
        // The first Edit button belongs to the first source. The draft is saved asynchronously, so
        // the loop idles the UI and re-reads the repository until the order is b then a.
        rule.onAllNodes(hasText("Edit"))[0].performClick()
        rule.onNodeWithText("Move down").performClick()
        rule.waitUntil(5_000) {
            rule.waitForIdle()
            runBlocking { drafts.observeActive().first()!!.sources.map { it.displayName } } == listOf("b.jpg", "a.jpg")
        }
        rule.onNodeWithText("Remove all").performClick()
        // The confirm button names how many sources it removes.
        rule.onNodeWithText("Remove 2 sources").performClick()
        waitFor("No sources in this draft")
        rule.onNodeWithText("Add soundtrack").performClick()
        pick("song.mp3")
        waitFor("song.mp3")
        rule.onNodeWithText("Clear").performClick()
        waitFor("No soundtrack")
    }

    @Test
    fun settingsThemeAndAboutPages() {
        waitFor("Help")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Light").performClick()
        val preferences = (rule.activity.application as SixtyXApplication).container.preferencesRepository
        // Polls for up to 20 s until the stored theme mode reads "LIGHT".
        rule.waitUntil(20_000) {
            rule.waitForIdle()
            runBlocking { preferences.preferences.first().themeMode } == "LIGHT"
        }
        rule.onNodeWithText("About").performScrollTo().performClick()
        rule.onNodeWithText("Version 1.0.3").assertExists()
        rule.onNodeWithText("Privacy policy").performScrollTo().performClick()
        rule.onNodeWithText("Made on your device").assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Open-source licences").performScrollTo().performClick()
        // The licences page shows the font credit line.
        rule.onNodeWithText("Knewave · Tyler Finck").assertExists()
        rule.onNodeWithText("Back").performClick()
        // No mail app here: the support button must not bring the app down.
        rule.onNodeWithText("Contact support").performScrollTo().performClick()
        // Tapping Contact support leaves exactly one such node, so the screen did not change.
        assertEquals(1, rule.onAllNodes(hasText("Contact support")).fetchSemanticsNodes().size)
    }
}
