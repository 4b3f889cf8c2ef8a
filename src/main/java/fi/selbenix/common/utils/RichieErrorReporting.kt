/*
 * Forwards errors and breadcrumbs to the reporter set by configure. Errors are always written to
 * the log first, while breadcrumbs are dropped as long as no reporter is set.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * Hands reports to the configured reporter; before configure they go to the log only.
 */
object RichieErrorReporting : ErrorReporting {
    private var reporter: ErrorReporting? = null

    /**
     * A later call replaces the earlier reporter.
     */
    fun configure(reporter: ErrorReporting) {
        this.reporter = reporter
    }

    override fun sendErrorReport(throwable: Throwable) {
        Log.error(throwable)
        reporter?.sendErrorReport(throwable)
    }

    override fun sendErrorReport(message: String) {
        Log.error(message)
        reporter?.sendErrorReport(message)
    }

    override fun addBreadcrumb(message: String) {
        reporter?.addBreadcrumb(message)
    }
}
