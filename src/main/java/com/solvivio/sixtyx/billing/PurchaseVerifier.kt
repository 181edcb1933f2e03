/*
 * A single-method contract deciding whether a JSON payload matches its signature.
 */
package com.solvivio.sixtyx.billing

fun interface PurchaseVerifier {
    fun verify(originalJson: String, signature: String): Boolean
}
