/*
 * Storage failure for an id that resolves to nothing; the message names both the type and the id.
 */
package jetbrains.jetpass.dao.api

class ItemNotFoundException(type: String, id: String) : DataAccessException("$type with id $id is not found")
