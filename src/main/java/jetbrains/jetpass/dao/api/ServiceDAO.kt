/*
 * A null id gives null, while any non-null id throws ItemNotFoundException naming Service.
 */
package jetbrains.jetpass.dao.api

class ServiceDAO {
    fun get(id: String?): Nothing? = id?.let { throw ItemNotFoundException("Service", it) }
}
