/*
 * Describes one purchase: its products, state, acknowledgement, token and the signed JSON.
 */
package com.solvivio.sixtyx.billing

data class PurchaseRecord(
    val products: Set<String>,
    val status: PurchaseStatus,
    val acknowledged: Boolean,
    val purchaseToken: String,
    val originalJson: String,
    val signature: String,
)
