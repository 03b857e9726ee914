/*
 * Maps each strength reason to a message id; the when is exhaustive, so a new reason fails to
 * compile until it is mapped.
 */
package jetbrains.jetpass.userManagement.persistence.password

object PasswordStrengthSuggester {
    fun getMessageId(strength: PasswordStrength) = when (strength) {
        PasswordStrength.TOO_SHORT -> "auth.password.weak.tooShort"
        PasswordStrength.SAME_AS_LOGIN -> "auth.password.weak.sameAsLogin"
    }
}
