package fi.selbenix.audiobooks

import java.net.URL

@Suppress("MemberVisibilityCanBePrivate", "unused")
val URL.filename: String
    get() {
        // Last path segment without the query, e.g. "/a/b.mp3?x=1" gives "b.mp3"; a trailing slash
        // gives "file".
        val filename = toString()
            .substringBefore('?')
            .takeIf { !it.endsWith("/") && it.contains('/') }
            ?.substringAfterLast('/')
            ?: "file"

        return filename
            .substringBefore('.') + if (filename.contains('.')) "." + filename.substringAfter('.') else ""
    }
