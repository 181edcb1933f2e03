package com.solvivio.sixtyx.billing

/**
 * Product id queried and purchased for the lifetime premium entitlement.
 */
const val PREMIUM_LIFETIME_PRODUCT_ID = "premium_lifetime"
