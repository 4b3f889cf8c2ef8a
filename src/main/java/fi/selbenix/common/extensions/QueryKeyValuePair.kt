/*
 * One query component's key, with a null value when it had no '='.
 */
package fi.selbenix.common.extensions

data class QueryKeyValuePair(val key: String, val value: String?)
