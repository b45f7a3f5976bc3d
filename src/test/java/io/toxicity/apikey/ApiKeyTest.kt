/*
 * Tests ApiKey from end to end with real 2048-bit RSA key pairs: keys are created, encoded,
 * decoded through the TestKey subclass and compared field by field, then bad keys, edited
 * encodings, field rules, expiry and text output are each checked against the exact outcomes or
 * messages expected. Shared key pairs are generated once in the companion object, and a fixed
 * clock drives the expiry checks so their results do not depend on when the test runs.
 */
package io.toxicity.apikey

import io.matthewnelson.encoding.base64.Base64
import io.matthewnelson.encoding.core.Encoder.Companion.encodeToString
import io.toxicity.apikey.ApiKey.Companion.createApiKey
import io.toxicity.crypto.rsa.RSAScope
import java.security.KeyPair
import java.security.KeyPairGenerator
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ApiKeyTest {

    // The caller's part: its Property with a Decoder, and an ApiKey subclass.
    class Scope(encoding: String): ApiKey.Property(encoding) {
        object Decoder: ApiKey.Property.Decoder<Scope>() {
            override fun decode(value: String): Scope = Scope(value)
        }
    }

    class TestKey(encoded: String, publicKey: String): ApiKey<Scope>(encoded, publicKey, Scope.Decoder)

    /**
     * Always returns the same instant, so expiry and time-left results can be checked against
     * exact durations.
     */
    private class FixedClock(val instant: Instant): Clock {
        override fun now(): Instant = instant
    }

    companion object {
        private fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        /**
         * Generated once for the whole class because 2048-bit generation is slow; other serves as
         * the mismatched pair for signature and equality checks.
         */
        private val pair = newKeyPair()
        private val other = newKeyPair()
        /**
         * Base64 of the X.509 DER encoding, the form TestKey expects for its public key argument.
         */
        private fun KeyPair.publicKey(): String = public.encoded.encodeToString(Base64.Default)

        private fun newKey(days: Int = 30): ApiKey<Scope> = ApiKey.create(
            pair.private.encoded, false, "id-1", setOf(Scope("read"), Scope("write")), days, setOf("extra one"),
        )
    }

    @Test
    fun createEncodeAndVerify() {
        val der = pair.private.encoded
        val key = ApiKey.create(der, true, "id-1", setOf(Scope("read"), Scope("write")), 30, setOf("extra one"))
        // Passing true as the second argument is expected to zero the caller's private key bytes
        // once the key is made.
        assertTrue(der.all { it == 0.toByte() })

        val encoded = key.encode()
        // The encoding spans several lines and every line but the last is exactly 64 characters.
        assertTrue(encoded.lines().size > 1 && encoded.lines().dropLast(1).all { it.length == 64 })

        val decoded = TestKey(encoded, pair.publicKey())
        assertEquals<ApiKey<*>>(key, decoded)
        assertEquals(key.hashCode(), decoded.hashCode())
        assertEquals("id-1", decoded.keyId())
        assertEquals(key.uuid(), decoded.uuid())
        // Properties come back in the order they were given, read then write.
        assertEquals(listOf("read", "write"), decoded.properties().map { (it as Scope).encoding })
        assertEquals(setOf("extra one"), decoded.extras())
        assertEquals(key.createdAt(), decoded.createdAt())
        assertEquals(key.expiresAt(), decoded.expiresAt())
        assertEquals(key.signature(), decoded.signature())
        assertEquals(encoded, decoded.encode())

        // An item ending with ']' is not read as the end of its list.
        val brackets = ApiKey.create(pair.private.encoded, false, "id-1", setOf(Scope("write[]")), 30, setOf("tags=[a]"))
        val bracketsDecoded = TestKey(brackets.encode(), pair.publicKey())
        assertEquals(listOf("write[]"), bracketsDecoded.properties().map { (it as Scope).encoding })
        assertEquals(setOf("tags=[a]"), bracketsDecoded.extras())
    }

    @Test
    fun createFromPrivateScope() {
        val scope = RSAScope.Private.newRSAPrivateKeyScope(pair.private.encoded)
        val key = try {
            // The finally block destroys the scope even if createApiKey throws.
            scope.createApiKey("id-2", emptySet<Scope>(), 1)
        } finally {
            scope.destroy()
        }
        assertEquals<ApiKey<*>>(key, TestKey(key.encode(), pair.publicKey()))
    }

    @Test
    fun equalDataSignedByAnotherKeyIsNotEqual() {
        val key = newKey()
        val data = ApiKey.Data.decodeToString(key.encode()).encodeToByteArray()
        val signature = RSAScope.Private.newRSAPrivateKeyScope(other.private.encoded).sign(data)
        val resigned = TestKey(data.encodeToString(Base64.Default) + ":" + signature.encoded(), other.publicKey())
        // The data matches but the signature comes from another pair, so ApiKey equality must take
        // the signature into account as well as the data.
        assertEquals(key.data, resigned.data)
        assertEquals(key.data.hashCode(), resigned.data.hashCode())
        assertFalse(key == resigned)
    }

    @Test
    fun refusesBadKeysAndEncodings() {
        val key = newKey()
        val encoded = key.encode()
        fun refused(message: String, block: () -> Unit) = assertEquals(message, assertFailsWith<IllegalArgumentException>(block = block).message)

        refused("Invalid RSA Signature") { TestKey(encoded, other.publicKey()) }
        // Base64 that does not decode to an X.509 RSA key and text that is not Base64 at all both
        // produce the same message.
        refused("Invalid RSA Public Key") { TestKey(encoded, byteArrayOf(1, 2, 3).encodeToString(Base64.Default)) }
        refused("Invalid RSA Public Key") { TestKey(encoded, "not base64!") }
        // Removing the ':' between the data and the signature leaves the encoding unparseable.
        refused("Invalid ApiKey encoding") { TestKey(encoded.replace(":", ""), pair.publicKey()) }
        refused("Invalid ApiKey encoding") { TestKey(encoded.substringBefore(':') + ":not base64!", pair.publicKey()) }

        val bytes = byteArrayOf(1, 2, 3)
        // A private key that cannot be parsed is refused, and the next line checks that its bytes
        // are zeroed anyway.
        refused("Invalid RSA Private Key") { ApiKey.create(bytes, true, "id", emptySet<Scope>(), 1) }
        assertTrue(bytes.all { it == 0.toByte() })

        // An edited field no longer matches the uuid.
        val signature = encoded.substringAfter(':')
        fun withData(data: String) = data.encodeToByteArray().encodeToString(Base64.Default) + ":" + signature
        val data = ApiKey.Data.decodeToString(encoded)
        // The expected message shows a uuid mismatch is what gets reported, even though the old
        // signature no longer matches the edited data either.
        val edited = assertFailsWith<IllegalArgumentException> { TestKey(withData(data.replace("id-1", "id-2")), pair.publicKey()) }
        assertTrue(edited.message!!.startsWith("Invalid uuid"))
        refused("Failed to decode data string") { TestKey(withData(data.replace("keyId: ", "key: ")), pair.publicKey()) }
        // Keeping five lines stops inside the properties list, after write but before its closing
        // bracket.
        refused("Failed to decode data string") { TestKey(withData(data.lines().take(5).joinToString("\n")), pair.publicKey()) }
        // Cutting before createdAt leaves valid field text with the time fields missing, and this
        // gives a different message than malformed text.
        refused("Failed to decode data") { TestKey(withData(data.substringBefore("createdAt")), pair.publicKey()) }
    }

    @Test
    fun dataRules() {
        // Each call changes one argument from values that would otherwise be accepted, so a
        // failure comes from that argument alone.
        fun refused(keyId: String = "id", days: Int = 1, extras: Set<String> = emptySet()) {
            assertFailsWith<IllegalArgumentException> {
                ApiKey.create(pair.private.encoded, false, keyId, emptySet<Scope>(), days, extras)
            }
        }
        refused(keyId = " ")
        refused(keyId = "id 1")
        refused(keyId = "id\n1")
        // Zero days until expiry is refused.
        refused(days = 0)
        refused(extras = setOf(" "))
        refused(extras = setOf("a\nb"))
        assertFailsWith<IllegalArgumentException> { Scope(" ") }
        assertFailsWith<IllegalArgumentException> { Scope("a\nb") }
    }

    @Test
    fun expiryAndCreation() {
        val key = newKey(days = 2)
        val createdAt = Instant.parse(key.createdAt())
        val expiresAt = Instant.parse(key.expiresAt())
        assertEquals(createdAt + 2.days, expiresAt)

        // For a 2-day key, one day after creation leaves exactly 1 day before expiry.
        val before = FixedClock(createdAt + 1.days)
        assertEquals(1.days, key.expiresIn(before))
        assertFalse(key.isExpired(before))
        assertFalse(key.data.isExpired(before))
        assertFalse(key.isExpired())

        val after = FixedClock(expiresAt + 1.milliseconds)
        // One millisecond past expiry gives a time left of -1 ms, so the value goes negative
        // rather than stopping at zero.
        assertEquals((-1).milliseconds, key.data.expiresIn(after))
        assertTrue(key.isExpired(after))

        assertTrue(key.wasCreatedAfter(createdAt - 1.milliseconds))
        // The comparison is strict: a key is not created after its own createdAt instant.
        assertFalse(key.wasCreatedAfter(createdAt))
        assertTrue(key.wasCreatedAfter(createdAt.toEpochMilliseconds() - 1))
        assertFalse(key.data.wasCreatedAfter(createdAt.toEpochMilliseconds()))
        assertTrue(key.wasCreatedAfter(java.time.Instant.ofEpochMilli(createdAt.toEpochMilliseconds() - 1)))
        assertFalse(key.data.wasCreatedAfter(java.time.Instant.ofEpochMilli(createdAt.toEpochMilliseconds())))

        // A day count this large is expected to give Instant.DISTANT_FUTURE as the expiry.
        assertEquals(Instant.DISTANT_FUTURE.toString(), newKey(days = Int.MAX_VALUE).expiresAt())
    }

    @Test
    fun decodeToStringAndPrettyPrint() {
        val key = newKey()
        val fields = listOf(
            "keyId: id-1", "uuid: ${key.uuid()}", "properties: [", "    read", "    write", "]",
            "extras: [", "    extra one", "]", "createdAt: ${key.createdAt()}", "expiresAt: ${key.expiresAt()}",
        )
        assertEquals(fields.joinToString("\n"), ApiKey.Data.decodeToString(key.encode()))

        val signature = key.signature().lines()
        assertTrue(signature.size > 1 && signature.dropLast(1).all { it.length == 64 })
        val pretty = listOf("Data: [") + fields.map { "    $it" } + listOf("]", "Signature: [") +
            signature.map { "    $it" } + listOf("]")
        assertEquals(pretty.joinToString("\n"), key.toString())
        // The data alone prints as the first 13 lines: the opening "Data: [", the 11 field lines
        // and the closing bracket.
        assertEquals(pretty.take(13).joinToString("\n"), key.data.toString())
    }
}
