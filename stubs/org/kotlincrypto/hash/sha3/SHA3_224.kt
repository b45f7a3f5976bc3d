/*
 * Stand-in for org.kotlincrypto.hash.sha3.SHA3_224, which no registry reachable here serves.
 * Only the members ApiKey calls; the digest itself is the JDK's MessageDigest "SHA3-224".
 * */
package org.kotlincrypto.hash.sha3

import java.security.MessageDigest

public class SHA3_224 {

    private val delegate: MessageDigest = MessageDigest.getInstance("SHA3-224")

    public fun update(input: ByteArray) {
        delegate.update(input)
    }

    public fun digest(): ByteArray = delegate.digest()
}
