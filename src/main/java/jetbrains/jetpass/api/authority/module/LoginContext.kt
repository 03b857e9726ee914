/*
 * Records where and when a login came from. Basic defaults every field, and its accessTime is the
 * current epoch milliseconds at the moment the object is built.
 */
package jetbrains.jetpass.api.authority.module

interface LoginContext {
    val address: String?
    val userAgent: String?
    val clientServiceId: String?
    val accessTime: Long

    class Basic(
        override val address: String? = null,
        override val userAgent: String? = null,
        override val clientServiceId: String? = null,
        override val accessTime: Long = System.currentTimeMillis()
    ) : LoginContext
}
