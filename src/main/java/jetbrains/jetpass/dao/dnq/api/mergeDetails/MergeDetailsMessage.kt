/*
 * Builds a log line with the found user ids, the attempts without a user, and the core-credentials
 * flag; each collection is printed through its own toString.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

private class MergeDetailsMessage(
    private val foundUserIds: Iterable<*>,
    private val noUserAttemptIds: Iterable<*>,
    private val shouldCreateCoreDetails: Boolean
) : () -> String {
    override fun invoke() =
        "Merge of found users $foundUserIds and no user attempts $noUserAttemptIds. " +
                "Creation of core credentials required: $shouldCreateCoreDetails"
}
