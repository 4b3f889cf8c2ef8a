/*
 * A plain two-constant enum that holds no other state.
 */
package fi.selbenix.common.appconfig

/**
 * Where edition download info comes from: the distribution service or the editions server.
 */
enum class EditionsDownloadInfoUrlType {
    DIST,
    EDITIONS,
}
