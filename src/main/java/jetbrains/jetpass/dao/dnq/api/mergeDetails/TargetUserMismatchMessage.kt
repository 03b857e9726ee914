/*
 * Builds the log text for a target-user mismatch: the first argument is printed as the requested
 * target, and the second as the user the saved results belong to.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

private class TargetUserMismatchMessage(private val actualUserLogin: String, private val targetUserLogin: String) :
    () -> String {
    override fun invoke() =
        "Requested merge for target user $actualUserLogin but the saved " +
                "auth results are related to $targetUserLogin. Probably it is " +
                "a result of adding credentials in two browser tabs at the same time for different target users."
}
