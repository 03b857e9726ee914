/*
 * Helpers that drop duplicate wrappers, and find the stored entity behind a wrapper, returning
 * null when it is gone.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

/**
 * The JVM names differ because both extensions erase to the same List parameter.
 */
@JvmName("distinctUsers")
fun List<User>.distinctEntities() = distinctBy { it.id }

/**
 * Details with a null id fall back to the object itself as key, so they only collapse when they
 * are equal.
 */
@JvmName("distinctDetails")
fun List<UserDetails>.distinctEntities() = distinctBy { it.id ?: it }

@Suppress("UNUSED_PARAMETER")
fun User.resolveOrNull(dao: JetPassUserDAO) = XdUser.resolve(id)

fun UserDetails.resolveOrNull(dao: JetPassUserDetailsDAO) = id?.let(dao::resolve)
