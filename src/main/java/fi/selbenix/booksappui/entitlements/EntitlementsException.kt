/*
 * Exception holding an ErrorType; its message is the type's name.
 */
package fi.selbenix.booksappui.entitlements

class EntitlementsException(val errorType: ErrorType) : Exception(errorType.name)
