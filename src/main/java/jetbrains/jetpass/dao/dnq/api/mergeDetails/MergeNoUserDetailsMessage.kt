/*
 * Lazily lists the details to add, each as authModule name, slash, email; a detail without an
 * email prints "null" after the slash.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.api.authority.details.UserDetails

internal class MergeNoUserDetailsMessage(private val distinctDetailsToAdd: List<UserDetails>)
    : () -> String {

    override fun invoke(): String {
        return "Details to be added to the current user: ${distinctDetailsToAdd.map { "${it.authModule.name}/${it.email?.email}"}}"
    }
}
