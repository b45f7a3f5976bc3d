package io.toxicity.crypto.rsa

import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Holds an RSA key until [destroy] is called.
 *
 * @see [Private]
 * @see [Public]
 * */
public sealed class RSAScope<K: Key>(private var key: K?) {

    /**
     * Lets go of the key; the scope cannot be used afterwards.
     * */
    public fun destroy() {
        key = null
    }

    protected fun newSignature(init: Signature.(K) -> Unit): Signature {
        val key = checkNotNull(key) { "${this::class.simpleName} is destroyed" }
        return Signature.getInstance(ALGORITHM).apply { init(key) }
    }

    /**
     * Signs data with an RSA private key.
     * */
    public class Private private constructor(key: PrivateKey): RSAScope<PrivateKey>(key) {

        public companion object {

            /**
             * @param [rsaPrivateKey] The private RSA Key's DER bytes (PKCS#8).
             *
             * @throws [GeneralSecurityException] If [rsaPrivateKey] is not an RSA private key.
             * */
            @JvmStatic
            @Throws(GeneralSecurityException::class)
            public fun newRSAPrivateKeyScope(rsaPrivateKey: ByteArray): Private {
                return Private(KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(rsaPrivateKey)))
            }
        }

        @Throws(GeneralSecurityException::class)
        public fun sign(data: ByteArray): RSASignature {
            return RSASignature(newSignature { initSign(it) }.apply { update(data) }.sign())
        }
    }

    /**
     * Verifies signatures with an RSA public key.
     * */
    public class Public private constructor(key: PublicKey): RSAScope<PublicKey>(key) {

        public companion object {

            /**
             * @param [rsaPublicKey] The public RSA Key's DER bytes (X.509).
             *
             * @throws [GeneralSecurityException] If [rsaPublicKey] is not an RSA public key.
             * */
            @JvmStatic
            @Throws(GeneralSecurityException::class)
            public fun newRSAPublicKeyScope(rsaPublicKey: ByteArray): Public {
                return Public(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(rsaPublicKey)))
            }
        }

        /**
         * @return `true` if [signature] was made over [data] by the matching private key;
         *   `false` otherwise, including a signature of the wrong length.
         * */
        @Throws(GeneralSecurityException::class)
        public fun verify(data: ByteArray, signature: RSASignature): Boolean {
            val verifier = newSignature { initVerify(it) }.apply { update(data) }
            return try {
                verifier.verify(signature.bytes())
            } catch (_: SignatureException) {
                false
            }
        }
    }

    private companion object {
        private const val ALGORITHM: String = "SHA256withRSA"
    }
}
