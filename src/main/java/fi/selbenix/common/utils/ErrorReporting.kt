/*
 * A contract for sending error reports, from a throwable or a message, and for adding breadcrumbs.
 */
package fi.selbenix.common.utils

interface ErrorReporting {
    fun sendErrorReport(throwable: Throwable)
    fun sendErrorReport(message: String)
    fun addBreadcrumb(message: String)
}
