/*
 * An email address, which email details and profiles hold as a separate contact.
 */
package jetbrains.jetpass.api.authority.profile

interface EmailContact {
    val email: String
}
