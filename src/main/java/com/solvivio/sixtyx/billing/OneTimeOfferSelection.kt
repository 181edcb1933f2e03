/*
 * Holds an offer's display price and optional purchase-flow launch token.
 */
package com.solvivio.sixtyx.billing

internal data class OneTimeOfferSelection(
    val formattedPrice: String,
    val launchOfferToken: String?,
)
