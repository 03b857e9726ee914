/*
 * Builds the log text for refusing Hub credential creation because the given login already exists.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

private class LoginAlreadyExistsMessage(private val username: String) : () -> String {
    override fun invoke() =
        "Creation of Hub credentials were requested but a credentials with such a login [$username] already exist"
}
