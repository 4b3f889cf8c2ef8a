/*
 * Downloads the appconfig twice from the stub server and checks the ETag round trip. The first
 * request carries no If-None-Match and succeeds, storing the config and its ETag. The second sends
 * that ETag back and gets NOT_MODIFIED.
 */
package fi.selbenix.common.appconfig

import android.preference.PreferenceManager
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppconfigDownloadTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun fetchesTheConfigThenAsksWithItsEtag() {
        StubServer(File("stubs/server/data")).use { server ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The setting holds a URL template with a {package} part. UrlProvider.configure is
            // given the package name and yields the appconfigUrl used below.
            preferences.edit().putString(UrlProvider.APPCONFIG_URL_SETTING, server.baseUrl + "/{package}/appconfig.json").apply()
            UrlProvider.configure(context, context.packageName)
            AppconfigHolder.configure(context)
            val queue = URLDownloadQueue("test", context)
            val download = AppconfigDownload(UrlProvider.appconfigUrl, queue.urlDownloadFactory, queue, preferences, NetworkStateProvider(context))
            val results = mutableListOf<EtagDownload.Result>()

            download.download { results += it }
            awaitMain { results.size == 1 }

            assertEquals(EtagDownload.Result.SUCCESS, results[0])
            // The downloaded config is parsed into AppconfigHolder, and its content URL points at
            // the stub server.
            assertEquals(URL(server.baseUrl + "/content/feed.json"), AppconfigHolder.appconfig?.appContentUrl)
            assertNull(server.requests()[0].headers["if-none-match"])

            download.download { results += it }
            awaitMain { results.size == 2 }

            assertEquals(EtagDownload.Result.NOT_MODIFIED, results[1])
            assertNotNull(server.requests()[1].headers["if-none-match"])
            // The header sent equals the ETag saved in the preferences under that key.
            assertEquals(server.requests()[1].headers["if-none-match"], preferences.getString("almatalentkirjatappconfigetag", null))
        }
    }
}
