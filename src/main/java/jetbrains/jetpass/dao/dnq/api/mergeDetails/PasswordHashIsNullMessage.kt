/*
 * Stateless singleton that supplies the log text for a null password hash during Hub credential
 * creation.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

private object PasswordHashIsNullMessage : () -> String {
    override fun invoke() =
        "Creation of Hub credentials was requested but the password hash is null"
}
