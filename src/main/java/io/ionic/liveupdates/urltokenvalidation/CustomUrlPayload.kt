package io.ionic.liveupdates.urltokenvalidation

import android.util.Base64
import java.security.PublicKey
import java.security.Signature
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

/**
 * Where the SDK ships its vendor's public key for custom URL tokens: a PEM on the classpath. The key
 * is not part of this project, so every token is refused with [PublicKeyException].
 */
private const val PUBLIC_KEY_RESOURCE = "/io/ionic/liveupdates/urltokenvalidation/custom_url_public.pem"

/**
 * A custom URL token's payload: the package names of the apps allowed to use [url] for updates.
 */
@Serializable
class CustomUrlPayload(val packageNames: List<String>, val url: String) {
    companion object {
        /**
         * A token is the Base64 (URL-safe) payload JSON, a period, and the Base64 (URL-safe)
         * SHA256withRSA signature of that first part, made with the vendor's private key.
         */
        @JvmStatic
        @Throws(InvalidSignatureException::class, PublicKeyException::class)
        fun fromToken(token: String): CustomUrlPayload {
            // Example: "a.b.c" splits into three parts and is refused. So is a token with no
            // period.
            val parts = token.split('.')
            if (parts.size != 2) {
                throw InvalidSignatureException("The custom URL token is malformed.")
            }
            val flags = Base64.URL_SAFE or Base64.NO_WRAP
            val payload: ByteArray
            val signature: ByteArray
            try {
                payload = Base64.decode(parts[0], flags)
                // Bad Base64 throws IllegalArgumentException, which is reported as a malformed
                // token.
                signature = Base64.decode(parts[1], flags)
            } catch (e: IllegalArgumentException) {
                throw InvalidSignatureException("The custom URL token is malformed.")
            }
            val verifier = Signature.getInstance("SHA256withRSA")
            // The key is loaded before any signature check. Without the resource, every
            // well-formed token fails with PublicKeyException.
            verifier.initVerify(publicKey())
            // The signature covers the first part's Base64 text as sent, not the decoded bytes.
            // Re-encoding it would stop verification matching.
            verifier.update(parts[0].toByteArray())
            if (!verifier.verify(signature)) {
                throw InvalidSignatureException("The custom URL token's signature does not verify.")
            }
            return try {
                // The payload is parsed only after the signature verifies. String(ByteArray)
                // decodes it as UTF-8.
                Json.decodeFromString(serializer(), String(payload))
            } catch (e: Exception) {
                throw InvalidSignatureException("The custom URL token's payload is malformed.")
            }
        }

        private fun publicKey(): PublicKey {
            // The key is read from the classpath on every call. A missing resource and a bad key
            // give different messages.
            val pem = CustomUrlPayload::class.java.getResourceAsStream(PUBLIC_KEY_RESOURCE)
                ?: throw PublicKeyException("No public key to check custom URL tokens with.")
            return try {
                pem.bufferedReader().use {
                    // PEM content that is not a public key fails here and is reported as a key
                    // that is not valid.
                    JcaPEMKeyConverter().getPublicKey(SubjectPublicKeyInfo.getInstance(PEMParser(it).readObject()))
                }
            } catch (e: Exception) {
                throw PublicKeyException("The public key for custom URL tokens is not valid.")
            }
        }
    }
}
