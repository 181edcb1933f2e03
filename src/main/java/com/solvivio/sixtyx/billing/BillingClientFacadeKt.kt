package com.solvivio.sixtyx.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * A single formatted price wins over the offer list and carries no offer token; otherwise the
 * first listed offer is used, and an empty list gives null.
 */
internal fun selectOneTimeOffer(
    singularFormattedPrice: String?,
    multipleOffers: List<OneTimeOfferSelection>,
): OneTimeOfferSelection? {
    return if (singularFormattedPrice != null) {
        OneTimeOfferSelection(singularFormattedPrice, null)
    } else {
        multipleOffers.firstOrNull()
    }
}

internal fun BillingResult.toFacadeResponse(): BillingResponse {
    val code = when (responseCode) {
        BillingClient.BillingResponseCode.OK -> BillingResponseCode.OK
        BillingClient.BillingResponseCode.USER_CANCELED -> BillingResponseCode.USER_CANCELED
        // Connection and network failures collapse into SERVICE_UNAVAILABLE so callers can treat
        // them as retryable; every other unmapped code becomes ERROR.
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.NETWORK_ERROR,
        -> BillingResponseCode.SERVICE_UNAVAILABLE
        else -> BillingResponseCode.ERROR
    }
    return BillingResponse(code)
}

internal fun Purchase.toRecord(): PurchaseRecord? {
    // Purchases in any state other than purchased or pending yield null, so callers must drop them
    // rather than record them.
    val status = when (purchaseState) {
        Purchase.PurchaseState.PURCHASED -> PurchaseStatus.PURCHASED
        Purchase.PurchaseState.PENDING -> PurchaseStatus.PENDING
        else -> return null
    }
    return PurchaseRecord(
        products = products.toSet(),
        status = status,
        acknowledged = isAcknowledged,
        purchaseToken = purchaseToken,
        originalJson = originalJson,
        signature = signature,
    )
}
