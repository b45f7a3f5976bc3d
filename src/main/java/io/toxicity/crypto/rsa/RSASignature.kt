package io.toxicity.crypto.rsa

import io.matthewnelson.encoding.base64.Base64
import io.matthewnelson.encoding.core.Decoder.Companion.decodeToByteArray
import io.matthewnelson.encoding.core.Encoder.Companion.encodeToString
import io.matthewnelson.encoding.core.EncodingException

/**
 * The bytes of an RSA signature, as made by [RSAScope.Private.sign].
 *
 * @see [of]
 * */
public class RSASignature internal constructor(private val bytes: ByteArray) {

    public companion object {

        /**
         * Decodes a Base64 encoded signature, which may be broken into lines.
         *
         * @throws [EncodingException] If [encoded] is not Base64.
         * */
        @JvmStatic
        @Throws(EncodingException::class)
        public fun of(encoded: String): RSASignature = RSASignature(encoded.decodeToByteArray(Base64.Default))
    }

    /**
     * Get the signature bytes.
     * */
    public fun bytes(): ByteArray = bytes.copyOf()

    /**
     * Get the signature encoded as Base64, which [Base64.Default] breaks into lines of 64.
     * */
    public fun encoded(): String = bytes.encodeToString(Base64.Default)

    override fun equals(other: Any?): Boolean {
        return other is RSASignature && other.bytes.contentEquals(bytes)
    }

    override fun hashCode(): Int {
        return 17 * 31 + bytes.contentHashCode()
    }
}
