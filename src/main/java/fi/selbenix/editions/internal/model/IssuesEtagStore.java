/*
 * Persists ETags in SharedPreferences: one fixed key for the merged list, and one key per feed
 * made by appending the feed id to a prefix.
 */
package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

/**
 * Keeps the ETags of the issue lists: one for the merged list and one per feed. Written in Java
 * because callers use both the getter form and the property form.
 */
public class IssuesEtagStore {
    private static final String ETAG_KEY = "fi.selbenix.editions.issuesEtag";
    private static final String FEED_ETAG_KEY_PREFIX = "fi.selbenix.editions.issuesEtag.";

    private final SharedPreferences preferences;

    public IssuesEtagStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getEtag() {
        return preferences.getString(ETAG_KEY, null);
    }

    public void setEtag(String etag) {
        // apply updates the in-memory value at once and writes to disk later. A null etag removes
        // the key, so getEtag returns null again.
        preferences.edit().putString(ETAG_KEY, etag).apply();
    }

    public String etagForFeedId(String feedId) {
        return preferences.getString(FEED_ETAG_KEY_PREFIX + feedId, null);
    }

    public void saveEtagForFeedId(String feedId, String etag) {
        preferences.edit().putString(FEED_ETAG_KEY_PREFIX + feedId, etag).apply();
    }
}
