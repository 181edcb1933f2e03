/*
 * Checks a purchase's JSON against its Base64 signature with an RSA public key and SHA1withRSA.
 * Every failure is reported as false instead of being thrown.
 */
package com.solvivio.sixtyx.billing

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class RsaPurchaseVerifier(
    private val encodedPublicKey: String,
) : PurchaseVerifier {
    override fun verify(originalJson: String, signature: String): Boolean {
        // A blank key, payload or signature is rejected before any decoding.
        if (encodedPublicKey.isBlank() || originalJson.isBlank() || signature.isBlank()) return false
        return try {
            val keyBytes = Base64.getDecoder().decode(encodedPublicKey)
            val publicKey: PublicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(keyBytes))
            val signatureBytes = Base64.getDecoder().decode(signature)
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(publicKey)
            // The payload is hashed as UTF-8 bytes, so the text must match the signed text
            // exactly.
            verifier.update(originalJson.toByteArray(StandardCharsets.UTF_8))
            verifier.verify(signatureBytes)
        } catch (_: Throwable) {
            false
        }
    }
}
