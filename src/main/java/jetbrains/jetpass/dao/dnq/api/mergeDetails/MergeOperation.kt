/*
 * Defers a merge: it keeps the handler and every argument, and only when invoked runs
 * handler.doMerge inside legacyTransactional, returning the User that call yields. Nothing reaches
 * the handler before invoke, so the caller chooses when the transaction opens.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dnq.legacyTransactional

internal class MergeOperation(private val handler: JetPassMergeDetailsHandler
                              , private val currentUser: User
                              , private val targetUserId: String
                              , private val foundUserIds: Iterable<String>
                              , private val noUserAttemptIds: Iterable<String>
                              , private val shouldCreateCoreDetails: Boolean
) : () -> User {

    override fun invoke() = legacyTransactional { handler.doMerge(currentUser
            , targetUserId, foundUserIds, noUserAttemptIds, shouldCreateCoreDetails) }
}
