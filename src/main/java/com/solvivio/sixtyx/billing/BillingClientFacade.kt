/*
 * Wraps the Play Billing client behind a small interface and turns its results into the app's own
 * types. toFacadeResponse folds the library's many response codes into four outcomes. toRecord
 * turns a Purchase into a PurchaseRecord and drops any purchase that is neither purchased nor
 * pending.
 */
package com.solvivio.sixtyx.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface BillingClientFacade {
    suspend fun connect(): BillingResponse
    suspend fun queryOffer(productId: String): ProductOfferQueryResult
    suspend fun queryPurchases(): PurchaseQueryResult
    fun launchPurchase(activity: Activity, productId: String): BillingResponse
    suspend fun acknowledgePurchase(purchaseToken: String): BillingResponse
    fun setPurchaseUpdateListener(listener: (BillingResponse, List<PurchaseRecord>) -> Unit)
    fun close()
    fun isReady(): Boolean
}

/**
 * A single formatted price wins even when multipleOffers is non-empty, and it comes back with a
 * null second field. Without a single price, the first listed offer is taken, or null if the list
 * is empty.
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
        // A dropped service, an unavailable service or billing, and network errors all become
        // SERVICE_UNAVAILABLE; every other code falls to ERROR.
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
