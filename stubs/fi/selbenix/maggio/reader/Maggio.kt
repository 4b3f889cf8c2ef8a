/*
 * Stand-in for the e-paper reader engine's entry point. It renders nothing and shows no ads: it
 * keeps the two switches the editions library sets through reflection (preplaced ads, crosswords)
 * and opens issues in the plain reading screen MaggioReaderActivity.
 */
package fi.selbenix.maggio.reader

import android.content.Context
import android.content.Intent
import android.view.Display
import fi.selbenix.ads.AdManager
import java.io.File

class Maggio private constructor() {
    private var preplacedAdsMode = false
    private var enableCrosswords = false

    internal val crosswordsEnabled: Boolean
        get() = enableCrosswords

    /**
     * The reading screen for the issue whose content is in issueDirectory.
     */
    fun readerIntent(context: Context, issueGuid: String, issueDirectory: File): Intent =
        Intent(context, MaggioReaderActivity::class.java)
            .putExtra(MaggioReaderActivity.EXTRA_ISSUE_GUID, issueGuid)
            .putExtra(MaggioReaderActivity.EXTRA_ISSUE_DIRECTORY, issueDirectory.path)

    companion object {
        private var instance: Maggio? = null

        @JvmStatic
        fun configureInstance(adManager: AdManager, display: Display, context: Context) {
            instance = Maggio()
        }

        @JvmStatic
        fun getInstance(): Maggio = instance ?: throw IllegalStateException("Maggio is not configured")
    }
}
