/*
 * Builds the log text for refusing Hub credential creation because the given email already exists.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

private class EmailAlreadyExistsMessage(private val username: String) : () -> String {
    override fun invoke() =
        "Creation of Hub credentials were requested but a credentials with such an email [$username] already exist"
}
