/*
 * Wraps a BillingResponseCode; only OK counts as success, and success() builds that response.
 */
package com.solvivio.sixtyx.billing

data class BillingResponse(
    val code: BillingResponseCode,
) {
    val isSuccess: Boolean
        get() = code == BillingResponseCode.OK

    companion object {
        fun success(): BillingResponse {
            return BillingResponse(BillingResponseCode.OK)
        }
    }
}
