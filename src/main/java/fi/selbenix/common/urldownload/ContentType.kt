/*
 * Maps request body types to MIME strings, and lets a download take one as an enum value.
 */
package fi.selbenix.common.urldownload

/**
 * Content types of request bodies.
 */
enum class ContentType(val mimeType: String) {
    JSON("application/json"),
}

fun URLDownload.setContentType(contentType: ContentType) {
    this.contentType = contentType.mimeType
}
