/*
 * Immutable email contact, compared by its address.
 */
package jetbrains.jetpass.pojo.api.authority.profile

import jetbrains.jetpass.api.authority.profile.EmailContact

data class EmailContactImpl(override val email: String) : EmailContact
