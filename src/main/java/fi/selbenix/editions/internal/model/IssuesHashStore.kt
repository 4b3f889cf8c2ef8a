/*
 * Persists one issues hash per feed id in SharedPreferences, keyed by a prefix plus the feed id.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

/**
 * Keeps the issues_hash of each feed's catalog on disk, which its diffs are made against.
 */
internal class IssuesHashStore(private val preferences: SharedPreferences) {

    fun issuesHashForFeedId(feedId: String): String? = preferences.getString(KEY_PREFIX + feedId, null)

    fun saveIssuesHashForFeedId(feedId: String, issuesHash: String?) {
        // A null hash removes the key, so the next lookup returns null as if nothing had been
        // saved.
        preferences.edit().putString(KEY_PREFIX + feedId, issuesHash).apply()
    }

    companion object {
        private const val KEY_PREFIX = "fi.selbenix.editions.issuesHash."
    }
}
