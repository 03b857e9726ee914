/*
 * Runtime failure of authentication. The factory wraps the cause when login results cannot be
 * stored in a read-only transaction, which the merge test expects from authenticate.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

class AuthenticationException(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    companion object {
        fun cantCreateLoginResultsReadonly(login: String, cause: Throwable) =
            AuthenticationException("Can't store the login results of $login in a read-only transaction", cause)
    }
}
