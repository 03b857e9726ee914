// Stand-in for the store's exception when an entity is created or deleted with no writable transaction.
package jetbrains.exodus.env

class ReadonlyTransactionException : RuntimeException("No writable transaction is open")
