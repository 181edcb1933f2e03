package com.solvivio.sixtyx.billing

import android.app.Activity

/**
 * Thin wrapper over the platform billing client that reports results as BillingResponse instead of
 * library types.
 */
interface BillingClientFacade {
    suspend fun connect(): BillingResponse
    suspend fun queryOffer(productId: String): ProductOfferQueryResult
    suspend fun queryPurchases(): PurchaseQueryResult
    fun launchPurchase(activity: Activity, productId: String): BillingResponse
    suspend fun acknowledgePurchase(purchaseToken: String): BillingResponse
    /**
     * The listener receives both the response and the purchases, so an empty list can arrive
     * alongside a failure code.
     */
    fun setPurchaseUpdateListener(listener: (BillingResponse, List<PurchaseRecord>) -> Unit)
    fun close()
    fun isReady(): Boolean
}
