/*
 * Builds File paths inside a given directory for the library's JSON data, with one function for
 * each kind of data. Each name is the app package name followed by a fixed suffix. For example,
 * package com.example gives com.example.booklibraryui_feed.json for the content feed. Only the
 * path is built; nothing is read or written.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import java.io.File

object FileProvider {
    fun libraryContentFeedFile(context: Context, dir: File) =
        File(dir, "${context.packageName}.booklibraryui_feed.json")

    fun ratingsFeedFile(context: Context, dir: File) =
        File(dir, "${context.packageName}.booklibraryui_ratings.json")

    fun userRatingsFeedFile(context: Context, dir: File) =
        File(dir, "${context.packageName}.booklibraryui_user_ratings.json")

    fun readingListEventsFile(context: Context, dir: File) =
        File(dir, "${context.packageName}.booklibraryui_reading_list_events.json")

    fun readingListItemsFile(context: Context, dir: File) =
        File(dir, "${context.packageName}.booklibraryui_reading_list_items.json")

    fun readingPositionStateFile(context: Context, dir: File) =
        File(dir, "${context.packageName}.booklibraryui_position_sync_state.json")

    fun readBooksListEventsFile(context: Context, dir: File) =
        File(dir, "${context.packageName}.booklibraryui_read_books_list_events.json")

    fun readBooksListItemsFile(context: Context, dir: File) =
        File(dir, "${context.packageName}.booklibraryui_read_books_list_items.json")
}
