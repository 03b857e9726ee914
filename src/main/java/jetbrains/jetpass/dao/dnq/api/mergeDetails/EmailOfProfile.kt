/*
 * Property reference reading an XdProfile's email, usable as a plain function.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

internal val emailOfProfile = XdProfile::email
