package io.toxicity.apikey

import io.matthewnelson.encoding.base32.Base32Crockford
import io.matthewnelson.encoding.base64.Base64
import io.matthewnelson.encoding.core.Decoder.Companion.decodeToByteArray
import io.matthewnelson.encoding.core.Decoder.Companion.decodeToByteArrayOrNull
import io.matthewnelson.encoding.core.Encoder.Companion.encodeToString
import io.matthewnelson.encoding.core.EncodingException
import io.matthewnelson.encoding.core.use
import io.matthewnelson.encoding.core.util.LineBreakOutFeed
import io.toxicity.crypto.rsa.RSAScope
import io.toxicity.crypto.rsa.RSASignature
import java.security.GeneralSecurityException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toInstant
import org.kotlincrypto.hash.sha3.SHA3_224

/**
 * An API Key containing UTF-8 data and an [RSASignature].
 *
 * @see [Data]
 * */
public open class ApiKey<P: ApiKey.Property> private constructor(
    @JvmField
    public val data: Data<P>,
    private val dataBytes: ByteArray,
    private val rsaSignature: RSASignature,
) {

    /**
     * API Key data which can be encoded and signed via an [RSAScope.Private].
     *
     * @property [keyId] may be a reference of some sort to some other system
     *   or data source which has some additional details pertaining to the holder
     *   of the API Key.
     * @property [createdAt] at the time of instantiation.
     * @property [expiresAt] on or shortly after this time.
     * */
    @Suppress("PropertyName")
    public class Data<P: Property> private constructor(
        @JvmField val keyId: String,
        @JvmField val uuid: String,
        @JvmField val properties: Set<P>,
        @JvmField val extras: Set<String>,
        @JvmField val createdAt: String,
        @JvmField val expiresAt: String,
    ) {

        public companion object {

            /**
             * Must match the label on the first line of the serialized data; toApiKeyData rejects
             * data without it.
             */
            internal const val KEY_ID: String = "keyId: "

            @JvmStatic
            @Throws(RuntimeException::class)
            public fun decodeToString(encodedApiKey: String): String {
                // Only the part before the first ':' is decoded; with no ':' the whole string is,
                // and invalid Base64 throws.
                return encodedApiKey.substringBefore(':').decodeToByteArray(Base64.Default)
                    .decodeToString()
            }

            @JvmStatic
            @Throws(IllegalArgumentException::class)
            internal fun <P: Property> create(
                keyId: String,
                properties: Set<P>,
                daysUntilExpiry: Int,
                extras: Set<String>,
                clock: Clock = Clock.System,
            ): Data<P> {

                // keyId is written as a single labelled line of the signed data, so it must be one
                // line; spaces are refused as well.
                require(keyId.isNotBlank()) { "keyId cannot be blank" }
                require(!keyId.contains(' ')) { "keyId cannot contain whitespace" }
                require(keyId.lines().size == 1) { "keyId must be a single line" }
                require(daysUntilExpiry > 0) { "daysUntilExpiry must be greater than 0" }

                // Each extra is stored as one indented line, so blank or multi-line values are
                // refused.
                extras.forEach { extra ->
                    require(extra.isNotBlank()) { "extras cannot be blank" }
                    require(extra.lines().size == 1) { "extras must be a single line" }
                }

                // Round-trips through epoch milliseconds to drop sub-millisecond precision, so
                // createdAt, expiresAt and the hashed strings carry at most millisecond digits.
                val now = clock.now().toEpochMilliseconds().let { Instant.fromEpochMilliseconds(it) }
                // expiresAt never exceeds Instant.DISTANT_FUTURE, whatever daysUntilExpiry is;
                // 36500 days adds about 100 years and stays well below the cap.
                val expiresAt = (now + daysUntilExpiry.toDuration(DurationUnit.DAYS))
                    .let { until ->
                        if (until > Instant.DISTANT_FUTURE) {
                            Instant.DISTANT_FUTURE
                        } else {
                            until
                        }
                    }

                // The uuid is built from the same strings stored in Data, which is what lets
                // toApiKeyData recompute it exactly.
                return Data(
                    keyId, uuid(keyId, properties, extras, now.toString(), expiresAt.toString()),
                    properties, extras, now.toString(), expiresAt.toString(),
                )
            }

            @JvmStatic
            @Throws(IllegalArgumentException::class)
            internal fun <P: Property> toApiKeyData(bytes: ByteArray, decoder: Property.Decoder<P>): Data<P> {
                val lines = bytes.decodeToString().lines()

                // Six is the fewest lines well-formed data has: keyId, uuid, a one-line empty
                // properties list, a one-line empty extras list, createdAt and expiresAt.
                if (lines.size < 6) throw IllegalArgumentException("Failed to decode data string")

                var i = 0
                // Running out of lines becomes IllegalArgumentException, the same failure as any
                // other malformed data.
                fun nextLine(): String {
                    try {
                        return lines[i++]
                    } catch (e: IndexOutOfBoundsException) {
                        throw IllegalArgumentException("Failed to decode data", e)
                    }
                }

                // 0
                val keyId = nextLine().let {
                    // Only the keyId line has its label checked; the other fields take whatever
                    // follows the first ": ", or the whole line when that is absent.
                    if (!it.startsWith(KEY_ID)) {
                        throw IllegalArgumentException("Failed to decode data string")
                    }
                    it.substringAfter(KEY_ID)
                }

                // 1
                val uuid = nextLine().substringAfter(": ")

                // 2
                val properties = buildSet<P> {
                    // A first line ending with ']' is an empty list. Otherwise that header line is
                    // skipped and each following line, minus its four-space indent, is an item
                    // until the closing line, a lone ']'; items are indented, so none is taken
                    // for it.
                    var lastLine = nextLine()
                    if (!lastLine.endsWith(']')) {
                        lastLine = nextLine()
                        while (lastLine != "]") {
                            add(decoder.decode(lastLine.substringAfter("    ")))
                            lastLine = nextLine()
                        }
                    }
                }

                val extras = buildSet<String> {
                    var lastLine = nextLine()
                    if (!lastLine.endsWith(']')) {
                        lastLine = nextLine()
                        while (lastLine != "]") {
                            add(lastLine.substringAfter("    "))
                            lastLine = nextLine()
                        }
                    }
                }

                val createdAt = nextLine().substringAfter(": ")
                val expiresAt = nextLine().substringAfter(": ")

                // The uuid is recomputed from the parsed fields, so an edited field, a reordered
                // set or a duplicate entry that collapses in the set gives a different digest and
                // is rejected.
                val uuidCheck = uuid(keyId, properties, extras, createdAt, expiresAt)

                if (uuid != uuidCheck) {
                    throw IllegalArgumentException("Invalid uuid: Expected[$uuidCheck] vs Actual[$uuid]. Was data modified?")
                }

                return Data(keyId, uuid, properties, extras, createdAt, expiresAt)
            }

            @JvmStatic
            private fun <P: Property> uuid(
                keyId: String,
                properties: Set<P>,
                extras: Set<String>,
                createdAt: String,
                expiresAt: String,
            ): String {
                // Fields are hashed in a fixed order with no separators, and sets in their
                // iteration order; create and toApiKeyData must feed the same strings in the same
                // order for the uuid to match.
                val sha3 = SHA3_224()
                sha3.update(keyId.encodeToByteArray())
                properties.forEach { sha3.update(it.encoding.encodeToByteArray()) }
                extras.forEach { sha3.update(it.encodeToByteArray()) }
                sha3.update(createdAt.encodeToByteArray())
                sha3.update(expiresAt.encodeToByteArray())
                // The 28-byte SHA3-224 digest is written as Crockford Base32 with a hyphen every 5
                // symbols.
                return sha3.digest().encodeToString(Base32Crockford { hyphenInterval = 5 })
            }
        }

        /**
         * Get the duration until this apiKey expires, relative to [Clock.System].
         *
         * @return [Duration]
         * */
        public fun expiresIn(): Duration = expiresIn(Clock.System)

        /**
         * Get the duration until this apiKey expires, relative to [clock].
         *
         * @return [Duration]
         * */
        public fun expiresIn(clock: Clock): Duration {
            // Negative once expiresAt has passed.
            return expiresAt.toInstant() - clock.now()
        }

        /**
         * Checks if this apiKey is expired, relative to [Clock.System].
         *
         * @return `true` if [expiresIn] _in UTC_ is negative; `false` otherwise.
         * */
        public fun isExpired(): Boolean = isExpired(Clock.System)
        /**
         * Checks if this apiKey is expired, relative to [clock].
         *
         * @return `true` if [expiresIn] is negative; `false` otherwise.
         * */
        public fun isExpired(clock: Clock): Boolean {
            return expiresIn(clock).isNegative()
        }

        /**
         * Checks if this apiKey was created after [instant].
         *
         * @param [instant] the [Instant] to evaluate.
         *
         * @return `true` if [instant] is before [createdAt]; `false` otherwise.
         * */
        public fun wasCreatedAfter(instant: Instant): Boolean {
            // Strictly after: an instant equal to createdAt returns false.
            return createdAt.toInstant() > instant
        }

        /**
         * Checks if this apiKey was created after [epochMillis].
         *
         * @param [epochMillis] the epoch milliseconds to evaluate.
         *
         * @return `true` if [epochMillis] is before [createdAt]; `false` otherwise.
         * */
        public fun wasCreatedAfter(epochMillis: Long): Boolean {
            return wasCreatedAfter(Instant.fromEpochMilliseconds(epochMillis))
        }

        /**
         * Equality rests on uuid alone, which is a digest of every other field.
         */
        override fun equals(other: Any?): Boolean {
            return other is Data<*> && other.uuid == uuid
        }

        override fun hashCode(): Int {
            // uuid is generated and unique
            return 17 * 31 + uuid.hashCode()
        }

        override fun toString(): String {
            return buildString { joinTo(this@Data, this@buildString, true) }
        }

        internal fun toByteArray(): ByteArray {
            return buildString { joinTo(this@Data, this@buildString, false) }.encodeToByteArray()
        }
    }

    /**
     * A property corresponding to an [ApiKey.Data.properties] element.
     *
     * @see [encoding]
     * @see [Decoder]
     * */
    public abstract class Property @Throws(IllegalArgumentException::class) protected constructor(
        @JvmField
        public val encoding: String,
    ) {
        public abstract class Decoder<T: Property> {
            @Throws(IllegalArgumentException::class)
            public abstract fun decode(value: String): T
        }

        /**
         * Each encoding is written and hashed as one line of data, so blank or multi-line
         * encodings are refused at construction.
         */
        init {
            require(encoding.isNotBlank()) { "${this::class.simpleName}.encoding cannot be blank" }
            require(encoding.lines().size == 1) { "${this::class.simpleName}.encoding cannot contain multiple lines" }
        }

        /**
         * Equality is by encoding only and is final, so instances of different subclasses with the
         * same encoding are equal and collapse to one element in a set.
         */
        final override fun equals(other: Any?): Boolean {
            return other is Property && other.encoding == encoding
        }

        final override fun hashCode(): Int {
            return 17 * 31 + encoding.hashCode()
        }
    }

    /**
     * Get the [Data.keyId]
     * */
    @JvmName("keyId")
    public inline fun keyId(): String = data.keyId

    /**
     * Get the [Data.uuid]
     * */
    @JvmName("uuid")
    public inline fun uuid(): String = data.uuid

    /**
     * Get the [Data.properties]
     * */
    @JvmName("properties")
    public inline fun properties(): Set<P> = data.properties

    /**
     * Get the [Data.extras]
     * */
    @JvmName("extras")
    public inline fun extras(): Set<String> = data.extras

    /**
     * Get the [Data.createdAt]
     * */
    @JvmName("createdAt")
    public inline fun createdAt(): String = data.createdAt

    /**
     * Get the [Data.expiresAt]
     * */
    @JvmName("expiresAt")
    public inline fun expiresAt(): String = data.expiresAt

    /**
     * Get the duration until this apiKey expires, relative to [Clock.System].
     *
     * @return [Duration]
     * */
    public inline fun expiresIn(): Duration = data.expiresIn()

    /**
     * Get the duration until this apiKey expires, relative to [clock].
     *
     * @return [Duration]
     * */
    public inline fun expiresIn(clock: Clock): Duration = data.expiresIn(clock)

    /**
     * Checks if this apiKey is expired, relative to [Clock.System].
     *
     * @return `true` if [expiresIn] _in UTC_ is negative; `false` otherwise.
     * */
    public inline fun isExpired(): Boolean = data.isExpired()

    /**
     * Checks if this apiKey is expired, relative to [clock].
     *
     * @return `true` if [expiresIn] is negative; `false` otherwise.
     * */
    public inline fun isExpired(clock: Clock): Boolean = data.isExpired(clock)

    /**
     * Checks if this apiKey was created after [instant]
     *
     * @param [instant] the [Instant] to evaluate.
     *
     * @return `true` if [instant] is before [Data.createdAt]; `false` otherwise.
     * */
    public inline fun wasCreatedAfter(instant: Instant): Boolean = data.wasCreatedAfter(instant)

    /**
     * Checks if this apiKey was created after [epochMillis]
     *
     * @param [epochMillis] the epoch milliseconds to evaluate.
     *
     * @return `true` if [epochMillis] is before [Data.createdAt]; `false` otherwise.
     * */
    public inline fun wasCreatedAfter(epochMillis: Long): Boolean = data.wasCreatedAfter(epochMillis)

    /**
     * Get [rsaSignature] encoded as a string.
     *
     * @return [signature]
     * */
    public fun signature(): String = rsaSignature.encoded()

    /**
     * Encoded string representation of this [ApiKey].
     * */
    public fun encode(): String {
        // The data is flushed before ':' so its Base64 ends with its own padding and can be
        // decoded on its own. ':' goes straight to the out feed, bypassing the encoder. The
        // signature follows through the same feed, and use finishes it. Output is broken into
        // lines of 64 characters.
        val sb = StringBuilder()
        val out = LineBreakOutFeed(64) { sb.append(it) }
        Base64.Default.newEncoderFeed(out).use { feed ->
            dataBytes.forEach { feed.consume(it) }
            feed.flush()
            out.output(':')
            rsaSignature.bytes().forEach { feed.consume(it) }
        }

        return sb.toString()
    }

    final override fun equals(other: Any?): Boolean {
        // Keys with equal data but different signatures are not equal.
        return other is ApiKey<*> && other.data == data && other.rsaSignature == rsaSignature
    }

    final override fun hashCode(): Int {
        var result = 17
        result = result * 31 + data.hashCode()
        result = result * 31 + rsaSignature.hashCode()
        return result
    }

    final override fun toString(): String = buildString {
        joinTo(this@ApiKey.data, this@buildString, true)
        append('\n')
        append("Signature: [")
        append('\n')
        signature().lines().joinTo(
            this@buildString,
            prefix = "    ",
            separator = "\n    ",
        )
        append('\n')
        append(']')
    }

    public companion object {

        /**
         * Creates a new [ApiKey]
         *
         * @param [rsaPrivateKey] The private RSA Key's DER bytes.
         * @param [fillPrivateKey] Whether [rsaPrivateKey] should have [ByteArray.fill] invoked
         *   after use.
         * @param [keyId] may be a reference of some sort to some other system or data source which
         *   has some additional details pertaining to the holder of the API Key.
         * @param [properties] equivalent to OAuth2 scopes.. but at a much higher fidelity.
         * @param [extras] empty-open for user.
         * @param [daysUntilExpiry] at time of instantiation. When the [ApiKey] expires.
         *
         * @return [ApiKey]
         *
         * @throws [IllegalArgumentException] If any arg is invalid and/or data construction fails.
         * */
        @JvmStatic
        @JvmOverloads
        @Throws(IllegalArgumentException::class)
        public fun <P: Property> create(
            rsaPrivateKey: ByteArray,
            fillPrivateKey: Boolean,
            keyId: String,
            properties: Set<P>,
            daysUntilExpiry: Int,
            extras: Set<String> = emptySet(),
        ): ApiKey<P> {
            // Argument errors from Data.create pass through unchanged; only
            // GeneralSecurityException from loading the key or signing is reported as an invalid
            // private key.
            return try {
                val data = Data.create(keyId, properties, daysUntilExpiry, extras)
                var scope: RSAScope.Private? = null
                try {
                    scope = RSAScope.Private.newRSAPrivateKeyScope(rsaPrivateKey)
                    scope.createApiKey(data)
                } finally {
                    // scope stays null if the key could not be loaded; otherwise it is destroyed
                    // even when signing throws.
                    scope?.destroy()
                }
            } catch (e: GeneralSecurityException) {
                throw IllegalArgumentException("Invalid RSA Private Key", e)
            } finally {
                // Runs on success and on every failure, so the caller's key bytes are zeroed
                // whenever fillPrivateKey is true.
                if (fillPrivateKey) rsaPrivateKey.fill(0)
            }
        }

        /**
         * Creates a new [ApiKey]
         *
         * @receiver [RSAScope.Private]
         * @param [keyId] may be a reference of some sort to some other system or data source which
         *   has some additional details pertaining to the holder of the API Key.
         * @param [properties] equivalent to OAuth2 scopes.. but at a much higher fidelity.
         * @param [extras] empty-open for user.
         * @param [daysUntilExpiry] at time of instantiation. When the [ApiKey] expires.
         *
         * @return [ApiKey]
         *
         * @throws [IllegalArgumentException] If any arg is invalid and/or data construction fails.
         * */
        @JvmStatic
        @JvmOverloads
        @Throws(GeneralSecurityException::class, IllegalArgumentException::class)
        public fun <P: Property> RSAScope.Private.createApiKey(
            keyId: String,
            properties: Set<P>,
            daysUntilExpiry: Int,
            extras: Set<String> = emptySet(),
        ): ApiKey<P> {
            return createApiKey(Data.create(keyId, properties, daysUntilExpiry, extras))
        }

        @JvmStatic
        private fun <P: Property> RSAScope.Private.createApiKey(data: Data<P>): ApiKey<P> {
            // The exact bytes signed are kept as dataBytes and are what encode writes, so
            // verification later runs over the same bytes.
            val bytes = data.toByteArray()
            return ApiKey(data, bytes, sign(bytes))
        }

        @Throws(IllegalArgumentException::class)
        private fun decodeBytes(encodedApiKey: String): ByteArray {
            // A key with no ':' falls back to ".", which is not Base64, so decoding yields null
            // and the key is rejected here rather than the whole string being decoded as data.
            return encodedApiKey.substringBefore(':', ".").decodeToByteArrayOrNull(Base64.Default)
                ?: throw IllegalArgumentException("Invalid ApiKey encoding")
        }

        @Throws(IllegalArgumentException::class)
        private fun decodeSignature(encodedApiKey: String): RSASignature {
            return try {
                // With no ':' this would take the whole string, but decodeBytes has already
                // rejected that case.
                RSASignature.of(encodedApiKey.substringAfter(':'))
            } catch (e: EncodingException) {
                throw IllegalArgumentException("Invalid ApiKey encoding", e)
            }
        }
    }

    /**
     * decodeBytes runs before decodeSignature, so a malformed data part is reported before the
     * signature part.
     */
    @Throws(IllegalArgumentException::class)
    protected constructor(
        encodedApiKey: String,
        rsaPublicKey: String,
        decoder: Property.Decoder<P>,
    ): this(decodeBytes(encodedApiKey), decodeSignature(encodedApiKey), rsaPublicKey, decoder)

    /**
     * Data is parsed and its uuid checked before the signature is verified; both must pass for
     * construction to succeed.
     */
    private constructor(
        dataBytes: ByteArray,
        rsaSignature: RSASignature,
        rsaPublicKey: String,
        decoder: Property.Decoder<P>
    ): this(
        Data.toApiKeyData(dataBytes, decoder),
        dataBytes,
        rsaSignature,
    ) {

        @Throws(GeneralSecurityException::class)
        fun verify() {
            val decoded = try {
                rsaPublicKey.decodeToByteArray(Base64.Default)
            } catch (e: EncodingException) {
                throw GeneralSecurityException("Failed to base64 decode public key", e)
            }

            var scope: RSAScope.Public? = null
            try {
                scope = RSAScope.Public.newRSAPublicKeyScope(decoded)

                // A wrong signature throws IllegalArgumentException directly; the catch below only
                // wraps GeneralSecurityException from decoding or loading the public key.
                if (!scope.verify(dataBytes, rsaSignature)) {
                    throw IllegalArgumentException("Invalid RSA Signature")
                }
            } finally {
                scope?.destroy()
                // The decoded public key bytes are zeroed whether or not verification succeeds.
                decoded.fill(0)
            }
        }

        try {
            verify()
        } catch (e: GeneralSecurityException) {
            throw IllegalArgumentException("Invalid RSA Public Key", e)
        }
    }
}
