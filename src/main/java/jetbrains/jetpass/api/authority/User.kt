/*
 * A user seen through its id, which the persistence layer fills with the stored user's uuid, and
 * its login.
 */
package jetbrains.jetpass.api.authority

interface User {
    val id: String
    val login: String
}
