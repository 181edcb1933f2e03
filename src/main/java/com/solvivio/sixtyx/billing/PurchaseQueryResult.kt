/*
 * Bundles a billing response with the purchases that a query returned.
 */
package com.solvivio.sixtyx.billing

data class PurchaseQueryResult(
    val response: BillingResponse,
    val purchases: List<PurchaseRecord>,
)
