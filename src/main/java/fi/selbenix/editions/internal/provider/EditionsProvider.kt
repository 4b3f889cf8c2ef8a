/*
 * One-method contract for an asynchronous issue list refresh.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.rxjava.Single

/**
 * Brings an issue list up to date; the Single tells whether new content was written.
 */
internal interface EditionsProvider {
    fun update(): Single<Boolean>
}
