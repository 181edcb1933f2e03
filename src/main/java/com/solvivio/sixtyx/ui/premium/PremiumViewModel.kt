/*
 * Exposes the billing repository's UI state and entitlement to the premium screen and forwards
 * user actions to it. A purchase is started directly with the caller's Activity. Restore and retry
 * each launch their suspending repository call in a coroutine. Reviewer-code redemption stays
 * suspending, so the caller awaits its Boolean.
 */
package com.solvivio.sixtyx.ui.premium

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvivio.sixtyx.billing.BillingRepository
import com.solvivio.sixtyx.billing.BillingUiState
import com.solvivio.sixtyx.domain.Entitlement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PremiumViewModel(
    private val billing: BillingRepository,
    scope: CoroutineScope? = null,
) : ViewModel() {
    /**
     * A supplied scope replaces viewModelScope, so restore and retry coroutines then live as long
     * as that scope rather than this ViewModel.
     */
    private val premiumScope = scope ?: viewModelScope
    val uiState: StateFlow<BillingUiState> = billing.uiState
    val entitlement: StateFlow<Entitlement> = billing.entitlement

    fun purchase(activity: Activity) {
        billing.launchPurchase(activity)
    }

    fun restore() {
        premiumScope.launch {
            billing.reconcile()
        }
    }

    fun retry() {
        premiumScope.launch {
            billing.connect()
        }
    }

    suspend fun redeemReviewerCode(code: String): Boolean =
        billing.redeemReviewerCode(code)

    companion object {
        fun factory(billing: BillingRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass.isAssignableFrom(PremiumViewModel::class.java))
                return PremiumViewModel(billing) as T
            }
        }
    }
}
