/*
 * Pairs a product id with its price string, ready for display.
 */
package com.solvivio.sixtyx.billing

data class PremiumOffer(
    val productId: String,
    val formattedPrice: String,
)
