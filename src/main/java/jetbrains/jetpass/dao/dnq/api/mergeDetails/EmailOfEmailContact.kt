/*
 * Property reference reading an XdEmailContact's email, usable as a plain function.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact

internal val emailOfEmailContact = XdEmailContact::email
