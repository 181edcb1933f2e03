/*
 * Bundles a billing response with the offer found, or null when there is none.
 */
package com.solvivio.sixtyx.billing

data class ProductOfferQueryResult(
    val response: BillingResponse,
    val offer: PremiumOffer?,
)
