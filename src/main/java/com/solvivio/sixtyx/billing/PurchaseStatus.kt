/*
 * Lists the two purchase states that a record can carry.
 */
package com.solvivio.sixtyx.billing

enum class PurchaseStatus {
    PENDING,
    PURCHASED,
}
