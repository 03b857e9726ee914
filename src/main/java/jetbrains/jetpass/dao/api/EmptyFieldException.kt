/*
 * Storage failure for a missing field; for example, type User and field login give the message
 * User has no login.
 */
package jetbrains.jetpass.dao.api

class EmptyFieldException(type: String, field: String) : DataAccessException("$type has no $field")
