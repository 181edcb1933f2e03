/*
 * Walks the premium screens from settings, from the studio and from review, checking that no path
 * makes the entitlement paid. Tests wait on visible text. After each billing action they call
 * settle, which spins the main looper while the billing repository's mutex is held and then lets
 * Compose go idle, so later assertions do not read a state from before the answer. assertFree
 * checks both the in-memory entitlement and the stored preference. One test reaches into the
 * billing repository by reflection to end the client's connection.
 */
package com.solvivio.sixtyx.app

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Premium through MainActivity, on the billing stand-in that always answers unpaid. */
@RunWith(AndroidJUnit4::class)
class PremiumJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<SixtyXApplication>()
    /**
     * waitFor matches whole text, so the offer must be spelled in full.
     */
    private val offer = "One-time purchase · $4.99"

    private fun launch() {
        ActivityScenario.launch(MainActivity::class.java)
        // Review showing means the studio has loaded.
        waitFor("Review")
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    // Billing answers run under the repository's lock; its stored-entitlement reads resume on the
    // main looper, which the test thread drives.
    private fun settle() {
        val deadline = System.currentTimeMillis() + 20_000
        // Ends when the mutex is free or after 20 s; unlike waitFor, it does not fail on timeout.
        while (app.container.billingRepository.operationMutex.isLocked && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Then Compose settles, so screen assertions see the latest state.
        compose.waitForIdle()
    }

    // Both what the UI reads and what is stored stay free.
    private fun assertFree() {
        assertEquals(Entitlement.FREE, app.container.billingRepository.entitlement.value)
        // first() takes the current stored preferences.
        assertEquals(Entitlement.FREE, runBlocking { app.container.preferencesRepository.preferences.first().effectiveEntitlement })
    }

    @Test
    fun fromSettingsPurchaseComesBackUnpaidRestoreStaysFreeAndRetryReconnects() {
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The entry may lie below the visible part of the list, hence the scroll before the click.
        compose.onNodeWithText("Go Premium").performScrollTo().performClick()
        waitFor(offer)
        click("Purchase Premium")
        settle()
        compose.onNodeWithText(offer).assertExists()
        assertFree()
        click("Restore purchases")
        settle()
        compose.onNodeWithText(offer).assertExists()
        assertFree()
        // The Play service drops the connection: a purchase cannot start until Retry reconnects.
        val facade = ReflectionHelpers.getField<Any>(app.container.billingRepository, "billing")
        ReflectionHelpers.getField<BillingClient>(facade, "client").endConnection()
        click("Purchase Premium")
        // With the connection ended, starting a purchase reports this error.
        waitFor("Could not start purchase")
        click("Retry")
        waitFor(offer)
        click("Back")
        waitFor("Apply defaults to the current draft")
    }

    @Test
    fun fromStudioAWrongReviewerCodeIsNotRecognizedAndAnEmptyOneIsRefused() {
        launch()
        compose.onNodeWithContentDescription("Output settings").performClick()
        compose.onNodeWithText("Go Premium").performScrollTo().performClick()
        waitFor(offer)
        compose.onNodeWithText("I have an access code for app review").performScrollTo().performClick()
        compose.onNodeWithText("Unlock").assertIsNotEnabled()
        // Whitespace alone still leaves Unlock disabled.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Unlock").assertIsNotEnabled()
        // Replacement rather than input, so the earlier blanks are not kept in front of the code.
        compose.onNode(hasSetTextAction()).performTextReplacement("NOT-THE-CODE")
        click("Unlock")
        waitFor("Code not recognized")
        assertFree()
        click("Cancel")
        compose.onNodeWithText("Back").performScrollTo().performClick()
        waitFor("Review")
    }

    @Test
    fun reviewAppliesTheFreeTierLimitsAndBackReturnsToReview() {
        runBlocking {
            val photos = (1..2).map { SourceItem(it.toLong(), it, "file:///photo$it.jpg", SourceKind.IMAGE, "photo$it.jpg", null, 64, 48, 0) }
            // fps = 60 is the only setting changed from the defaults, and review flags it as
            // needing Premium.
            app.container.draftRepository.saveDraft(DraftSnapshot(mode = SourceMode.PHOTOS, settings = OutputSettings(fps = 60), sources = photos, soundtrackUri = null, soundtrackName = null))
        }
        launch()
        click("Review")
        waitFor("• A custom setting requires Premium")
        // With that problem, Create video is absent, not just disabled.
        compose.onNodeWithText("Create video").assertDoesNotExist()
        click("See Premium")
        waitFor(offer)
        click("Back")
        // Back returns to review, where See Premium shows again.
        waitFor("See Premium")
    }
}
