/*
 * Stateless singleton that supplies the log text for missing persisted auth results, naming two
 * possible causes.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

private object PersistedAuthResultsNotFoundMessage : () -> String {
    override fun invoke() =
        "Persisted auth results wasn't found. Probably authenticate wasn't called prior " +
                "to calling merge or the current user was merged into another user in the meantime."
}
