/*
 * Stateless singleton that supplies the log text for a hashed password that was never persisted.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

private object PasswordHashNotPersistedMessage : () -> String {
    override fun invoke() =
        "Creation of Hub credentials was requested but the hashed password hadn't been persisted."
}
