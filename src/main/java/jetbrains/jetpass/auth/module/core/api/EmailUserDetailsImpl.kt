/*
 * Details without a login; deserialize and wrapEntity pick this variant, and persist stores it as
 * email details, which needs an email.
 */
package jetbrains.jetpass.auth.module.core.api

class EmailUserDetailsImpl : BaseCoreUserDetailsImpl()
