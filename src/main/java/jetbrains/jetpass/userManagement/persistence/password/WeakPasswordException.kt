/*
 * Exception, not RuntimeException, carrying the reason a password was refused.
 */
package jetbrains.jetpass.userManagement.persistence.password

class WeakPasswordException(val strength: PasswordStrength) : Exception("The password is weak: $strength")
