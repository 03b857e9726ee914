/*
 * Checks password strength and produces salts and SHA-256 hashes, both Base64-encoded.
 */
package jetbrains.jetpass.userManagement.persistence.password

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

object PasswordHashier {
    private const val MIN_PASSWORD_LENGTH = 8

    fun checkPasswordStrength(password: String, user: XdBaseUser) {
        // Length is checked first, so a five-character password equal to the login reports
        // TOO_SHORT; a password that passes both checks returns normally.
        when {
            password.length < MIN_PASSWORD_LENGTH -> throw WeakPasswordException(PasswordStrength.TOO_SHORT)
            password == user.login -> throw WeakPasswordException(PasswordStrength.SAME_AS_LOGIN)
        }
    }

    /**
     * Sixteen random bytes encode to a 24-character string.
     */
    fun generateSaltDefault(): String = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })

    /**
     * The salt is prefixed to the password before hashing, and the 32-byte digest encodes to 44
     * characters. Equal inputs always give equal hashes, which the core module's comparison needs.
     */
    fun hash(password: String, salt: String, @Suppress("UNUSED_PARAMETER") legacy: Boolean): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()))
}
