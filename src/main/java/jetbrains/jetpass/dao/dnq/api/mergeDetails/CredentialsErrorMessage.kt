/*
 * Builds the log text for a credentials error, with its id, found during Hub credential creation.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

private class CredentialsErrorMessage(private val errorId: String) : () -> String {
    override fun invoke() =
        "Creation of Hub credentials was requested but credentials error was found: $errorId"
}
