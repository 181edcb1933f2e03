/*
 * Declares the app-facing billing contract: state flows for the offer, entitlement and screen,
 * plus connect, reconcile, purchase and close calls.
 */
package com.solvivio.sixtyx.billing

import android.app.Activity
import com.solvivio.sixtyx.domain.Entitlement
import kotlinx.coroutines.flow.StateFlow

interface BillingRepository {
    val offer: StateFlow<PremiumOffer?>
    val entitlement: StateFlow<Entitlement>
    val uiState: StateFlow<BillingUiState>

    suspend fun connect()
    suspend fun reconcile()
    fun launchPurchase(activity: Activity): Result<Unit>
    /**
     * Unless an implementation overrides it, every code is rejected with false.
     */
    suspend fun redeemReviewerCode(code: String): Boolean = false
    fun close()
}

const val PREMIUM_LIFETIME_PRODUCT_ID = "premium_lifetime"
