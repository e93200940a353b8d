/*
 * Drives MainActivity and ErrorActivity under Robolectric, where the WebView never really loads a
 * page, so its client's callbacks are called by hand through the shadow. Each test builds fresh
 * activities with setup(), which takes them through create, start and resume. Started intents are
 * read from the shadow's queue instead of opening the next screen. The error flow is checked in
 * two halves: a page error must queue an ErrorActivity intent, and that same intent then builds an
 * ErrorActivity whose buttons lead back to the store or end it.
 */
package com.aldevel.store

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The store page, the error screen and its Retry and Close buttons. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Starts from the package manager's launcher intent, so the test also proves that the
     * manifest's launcher entry resolves to MainActivity.
     */
    private fun launchMain(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    @Test
    fun opensTheStoreAndHidesTheProgressBarOnceLoaded() {
        val main = launchMain()
        val webView = main.findViewById<WebView>(R.id.webView)
        assertEquals(main.getString(R.string.app_start_url), shadowOf(webView).lastLoadedUrl)
        val progressBar = main.findViewById<View>(R.id.progressBar)
        // The bar is still showing after the start URL was handed to the WebView; only the
        // finished callback hides it.
        assertEquals(View.VISIBLE, progressBar.visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    @Suppress("DEPRECATION")
    fun pageErrorOpensTheErrorScreenWithACode() {
        val main = launchMain()
        val webView = main.findViewById<WebView>(R.id.webView)
        // A host lookup failure is reported as a main-frame error; the description and URL
        // arguments play no part in what the handler does.
        shadowOf(webView).webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "x")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, started.component!!.className)
        assertTrue(!main.isFinishing)

        // The queued intent itself opens the error screen, as the system would have done.
        val error = Robolectric.buildActivity(ErrorActivity::class.java, started).setup().get()
        assertEquals(error.getString(R.string.error_title), error.findViewById<TextView>(R.id.errorTitle).text)
        // Keeps only the digits of the shown code, so a text holding 1042 gives 1042; the check
        // after the range test rebuilds the text from that number to prove the whole format.
        val code = error.findViewById<TextView>(R.id.errorCode).text.filter(Char::isDigit).toString().toInt()
        assertTrue(code in 1000..1999)
        assertEquals(error.getString(R.string.error_code_fmt, code), error.findViewById<TextView>(R.id.errorCode).text)
    }

    @Test
    fun retryGoesBackToTheStore() {
        val error = Robolectric.buildActivity(ErrorActivity::class.java).setup().get()
        error.findViewById<View>(R.id.btnRetry).performClick()
        val started = shadowOf(error).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Equality, not a bit test: exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        assertTrue(error.isFinishing)
    }

    @Test
    fun closeEndsTheTask() {
        val error = Robolectric.buildActivity(ErrorActivity::class.java).setup().get()
        error.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(error.isFinishing)
        // Close only finishes the screen; nothing is started after it.
        assertTrue(shadowOf(error).nextStartedActivity == null)
    }
}
