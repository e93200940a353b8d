package com.aldevel.store

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

/** The store's site in a WebView, with the update button; a page that can't load opens ErrorActivity. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    progressBar.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    progressBar.visibility = View.GONE
                }

                // This form is called for errors of the main frame only. MainActivity stays
                // beneath the error screen, whose Retry comes back to it.
                @Suppress("OVERRIDE_DEPRECATION")
                override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                    startActivity(Intent(this@MainActivity, ErrorActivity::class.java))
                }
            }
            loadUrl(getString(R.string.app_start_url))
        }
        // Main-screen update: installs only when the server's version is newer.
        findViewById<Button>(R.id.btnUpdateFab).setOnClickListener { runAppUpdate(force = false) }
    }
}
