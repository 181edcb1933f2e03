/*
 * The four outcomes that the billing library's response codes are reduced to.
 */
package com.solvivio.sixtyx.billing

enum class BillingResponseCode {
    OK,
    USER_CANCELED,
    SERVICE_UNAVAILABLE,
    ERROR,
}
