/*
 * Wraps a SHA-256 MessageDigest that accumulates strings encoded as UTF-8.
 */
package app.disk

import java.security.MessageDigest

class Sha256Hasher {
    val hexDigits = "0123456789ABCDEF".toCharArray()
    val digest: MessageDigest = MessageDigest.getInstance("SHA-256")

    fun update(data: String) {
        digest.update(data.toByteArray())
    }
}
