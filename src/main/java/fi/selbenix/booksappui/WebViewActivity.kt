/*
 * Shows a URL in a WebView with JavaScript on, and closes itself when the page navigates to a
 * fixed callback address. Callers build the launch Intent with the companion intent(), which
 * stores the URL as a serializable extra. onCreate reads that extra back and loads it. A
 * WebViewClient checks each navigation and finishes the activity on a match.
 */
package fi.selbenix.booksappui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import java.net.URL

class WebViewActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context, url: URL): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("url", url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.booksappui_activity_web)

        // Only an Intent built by intent() is sure to carry this extra; without it the cast fails
        // and onCreate throws.
        val url = intent.getSerializableExtra("url") as URL

        val webView = findViewById<WebView>(R.id.booksappui_web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return if (request != null) {
                    val url = request.url

                    // Matches only the host app-callbacks.example with exactly the two path
                    // segments __app_callback/close_window, so a longer path or another host loads
                    // as usual; returning true keeps the WebView from loading it.
                    val isClosePaywallRequest = url.host == "app-callbacks.example" && url.pathSegments.size == 2
                            && url.pathSegments[0] == "__app_callback" && url.pathSegments[1] == "close_window"
                    if (isClosePaywallRequest) {
                        finish()
                        true
                    } else {
                        super.shouldOverrideUrlLoading(view, request)
                    }
                } else {
                    super.shouldOverrideUrlLoading(view, request as WebResourceRequest?)
                }
            }
        }

        webView.loadUrl(url.toString())
    }
}
