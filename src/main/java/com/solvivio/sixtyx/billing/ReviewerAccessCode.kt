/*
 * Holds a hex-encoded SHA-256 digest as a shared constant.
 */
package com.solvivio.sixtyx.billing

const val REVIEWER_CODE_SHA256 = "6dcf27815978046d6ab43cebfb7d1e29ac2ebb7bda27a323e08ccf1acab05d44"
