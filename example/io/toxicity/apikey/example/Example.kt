package io.toxicity.apikey.example

import io.toxicity.apikey.ApiKey
import java.io.File

/**
 * The caller's property: here a permission, such as "read", held by the key.
 * */
public class Permission(encoding: String): ApiKey.Property(encoding) {
    public object Decoder: ApiKey.Property.Decoder<Permission>() {
        override fun decode(value: String): Permission = Permission(value)
    }
}

/**
 * The caller's [ApiKey]: decodes an encoded key and verifies it with the Base64 of the X.509 DER
 * public key.
 * */
public class ExampleApiKey(
    encodedApiKey: String,
    rsaPublicKey: String,
): ApiKey<Permission>(encodedApiKey, rsaPublicKey, Permission.Decoder)

/**
 * Arguments: <private key, PKCS#8 DER file> <public key, Base64 of the X.509 DER file> <keyId>
 *   <daysUntilExpiry> <properties, comma separated> [extras...]
 * */
public fun main(args: Array<String>) {
    val properties = args[4].split(',').map { Permission(it) }.toSet()
    val key = ApiKey.create(File(args[0]).readBytes(), true, args[2], properties, args[3].toInt(), args.drop(5).toSet())

    val encoded = key.encode()
    println(encoded)
    println()
    println(key)
    println()

    val verified = ExampleApiKey(encoded, File(args[1]).readText())
    println("Verified keyId: ${verified.keyId()}")
    println("Verified properties: ${verified.properties().map { it.encoding }}")
    println("Verified extras: ${verified.extras()}")
    println("Verified expiresIn: ${verified.expiresIn()}")
    println("Verified isExpired: ${verified.isExpired()}")
}
