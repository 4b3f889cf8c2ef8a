/*
 * Pairs a store's value before and after one reducer step.
 */
package fi.selbenix.common.reducerstore

public data class StoreValueChange<out Value>(public val old: Value, public val new: Value)
