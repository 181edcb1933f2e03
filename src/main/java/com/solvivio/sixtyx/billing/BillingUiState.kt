/*
 * What the billing screen can show: connecting, an available offer with the current entitlement,
 * or a pending or unavailable state with a message.
 */
package com.solvivio.sixtyx.billing

import com.solvivio.sixtyx.domain.Entitlement

sealed interface BillingUiState {
    data object Connecting : BillingUiState

    data class Available(
        val offer: PremiumOffer,
        val entitlement: Entitlement,
    ) : BillingUiState

    data class Pending(
        val message: String,
    ) : BillingUiState

    data class Unavailable(
        val message: String,
    ) : BillingUiState
}
