/*
 * Drives PlayBillingRepository with the real RsaPurchaseVerifier, set up with the build's public
 * key, plus in-memory preferences. connect is called first, then
 * StandInBillingClient.reportPurchaseForTest injects purchase JSON with a signature. The tests
 * then assert that entitlement stays FREE both in the repository and in the cached preferences.
 * Reconcile with no purchase and reviewer codes that are wrong or empty are also checked.
 */
package com.solvivio.sixtyx.billing

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.BuildConfig
import com.solvivio.sixtyx.data.AppPreferences
import com.solvivio.sixtyx.data.PreferencesRepository
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.stubs.StandInBillingClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** The app's billing path on the billing stand-in, behind the real key check. */
@RunWith(AndroidJUnit4::class)
class EntitlementRulesTest {
    /**
     * Keeping preferences in memory lets the tests read cachedEntitlement and
     * reviewerAccessGranted directly from state.
     */
    private val prefs = MemoryPreferences()
    private val repository = PlayBillingRepository(
        GoogleBillingClientFacade(ApplicationProvider.getApplicationContext()),
        prefs,
        RsaPurchaseVerifier(BuildConfig.PLAY_BILLING_PUBLIC_KEY),
    )

    @Test
    fun unverifiedPurchaseNeverGrantsPremium() = runBlocking {
        // The repository is connected before any purchase is reported to it.
        repository.connect()
        StandInBillingClient.reportPurchaseForTest(
            """{"productId":"premium_lifetime","purchaseState":0,"purchaseToken":"token-1","acknowledged":false}""",
            "c2lnbmF0dXJl",
        )
        assertEquals(Entitlement.FREE, repository.entitlement.value)
        // A signature that fails verification sets an Unavailable state with this exact message.
        assertEquals(BillingUiState.Unavailable("Could not verify Premium purchase"), repository.uiState.value)

        // Reconciling afterwards must still not grant Premium, and the cached entitlement stays
        // FREE.
        repository.reconcile()
        assertEquals(Entitlement.FREE, repository.entitlement.value)
        assertEquals(Entitlement.FREE, prefs.state.value.cachedEntitlement)
    }

    @Test
    fun reconcileThatFindsNoPurchaseLeavesUserFree() = runBlocking {
        repository.connect()
        repository.reconcile()
        assertEquals(Entitlement.FREE, repository.entitlement.value)
        // With no purchase, the state is Available with the lifetime offer and FREE entitlement.
        assertEquals(
            BillingUiState.Available(PremiumOffer(PREMIUM_LIFETIME_PRODUCT_ID, "$4.99"), Entitlement.FREE),
            repository.uiState.value,
        )
    }

    @Test
    fun reviewerCodeWrongOrEmptyIsRefused() = runBlocking {
        assertFalse(repository.redeemReviewerCode("WRONG-CODE"))
        // The empty string is refused just like a wrong code, and neither stores the reviewer
        // flag.
        assertFalse(repository.redeemReviewerCode(""))
        assertFalse(prefs.state.value.reviewerAccessGranted)
        assertEquals(Entitlement.FREE, repository.entitlement.value)
    }

    /**
     * Each setter copies the current AppPreferences inside update, so a setter only changes its
     * own field.
     */
    private class MemoryPreferences : PreferencesRepository {
        val state = MutableStateFlow(AppPreferences())
        override val preferences = state
        override suspend fun setThemeMode(value: String) = state.update { it.copy(themeMode = value) }
        override suspend fun setOnboardingComplete(value: Boolean) = state.update { it.copy(onboardingComplete = value) }
        override suspend fun setEntitlement(value: Entitlement) = state.update { it.copy(cachedEntitlement = value) }
        override suspend fun setReviewerAccessGranted(value: Boolean) = state.update { it.copy(reviewerAccessGranted = value) }
    }
}
