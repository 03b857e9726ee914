/*
 * Reasons why checkPasswordStrength refuses a password.
 */
package jetbrains.jetpass.userManagement.persistence.password

enum class PasswordStrength { TOO_SHORT, SAME_AS_LOGIN }
