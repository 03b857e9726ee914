/*
 * Represents a failed merge of authentication details, carrying a string code and optional named
 * parameters along with a readable message. The constructor is private, so instances come only
 * from the companion's factory functions. Each factory pairs one code constant with a fixed
 * message and, for some, named parameters.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.dao.api.DataAccessException

open class MergeDetailsException
private constructor(code: String, message: String, vararg parameters: Pair<String, String>)
  : DataAccessException(message) {
  // Sets the inherited code and parameters fields; when no parameters are passed, the parameters
  // field is left untouched.
  init {
    this.code = code
    if (parameters.isNotEmpty()) {
      // With duplicate keys the later pair wins, so ("a" to "1", "a" to "2") yields {a=2}.
      this.parameters = parameters.toMap()
    }
  }

  companion object {
    /**
     * Each factory below passes exactly one of these codes.
     */
    val WRONG_TARGET_USER: String = "auth.details.merge.wrongTargetUser"
    val NO_RESULTS: String = "auth.details.merge.noResults"
    val BUSY_LOGIN: String = "auth.details.merge.busyLogin"
    val BUSY_EMAIL: String = "auth.details.merge.busyEmail"
    val AUTH_ERROR: String = "auth.details.merge.authError"
    val HUB_CREDS_NOT_FOUND: String = "auth.details.merge.hubCredentialsNotFound"

    /**
     * Both user values appear in the message and are passed as parameters.
     */
    fun wrongTargetUser(expectedUser: String, actualUser: String) =
      MergeDetailsException(WRONG_TARGET_USER,
        "Persisted authentication results were saved for user $expectedUser but " +
            "was requested for $actualUser. It may happen in case of the current user adds credentials for " +
            "different target users in two browser tabs at the same time.",
        "expectedUser" to expectedUser,
        "actualUser" to actualUser)

    fun noAuthResults() =
      MergeDetailsException(NO_RESULTS, "Verification results are not found for the current user. Be sure " +
        "that the verification is called before the merge and the current user isn't merged into an another user " +
        "in the meantime.")

    fun busyLogin() =
      MergeDetailsException(BUSY_LOGIN,
        "Can't add Hub credentials. Possibly, a credentials with such a login have been already added by someone else.")

    fun busyEmail() =
      MergeDetailsException(BUSY_EMAIL,
        "Can't add Hub credentials. Possibly, a credentials with such an email have been already added by someone else.")

    /**
     * The errorId is both interpolated into the message and passed as a parameter.
     */
    fun authErrorEncountered(errorId: String) =
      MergeDetailsException(AUTH_ERROR,
        "Can't add Hub credentials to the current user because of the auth phase error: $errorId",
        "errorId" to errorId)

    fun hubCredentialsNotFound() =
      MergeDetailsException(HUB_CREDS_NOT_FOUND, "Verification results for the requested hub credentials creation " +
          "are not found. Possibly, the current user already has the requested credentials.")
  }
}
