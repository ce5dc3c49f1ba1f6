/*
 * Robolectric tests for X5_Activity that point the app at a local MerchantSite and at an address
 * nothing answers. They launch the activity and check the URL its WebView loads, the preferences
 * it saves, its retry dialogs, back navigation, system bars and attribution data. The settings
 * live in static fields on AppTestApp, so each test sets the ones it needs before launching. The
 * live site is closed after every test.
 */
package prod.apptest.com

import android.app.AlertDialog
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.adjust.sdk.Adjust
import com.fm.openinstall.OpenInstall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prod.apptest.com.activity.X5_Activity
import site.MerchantSite

@RunWith(RobolectricTestRunner::class)
class X5ActivityTest {
    private val site = MerchantSite()
    /**
     * A second site is closed as soon as it is made, so its url names a loopback port with nothing
     * listening, which serves as a route that fails.
     */
    private val deadUrl = MerchantSite().run { close(); url }

    @Before
    fun pointAtTheSite() {
        AppTestApp.merchantUrl = site.url
        // The backup domain is the dead address, so a launch can only find a route through
        // merchantUrl.
        AppTestApp.backupDomain = deadUrl
    }

    @After
    fun stopTheSite() = site.close()

    @Test
    fun multiLineLoadsTheAnsweringRouteWithTrackingParameters() {
        AppTestApp.tid = "t1"
        val activity = launchAndFindRoute()
        // In multi-line mode the route that answered gets /m/index.html added, with tid=t1 as its
        // query.
        assertEquals("${site.url}/m/index.html?tid=t1", loadedUrl(activity))
        val prefs = AppTestApp.instance!!.preferences!!
        // The route list is stored as a JSON array that holds only the answering site, and the
        // same URL is kept as the last URL.
        assertEquals("[\"${site.url}\"]", prefs.getString(AppTestApp.domainRouteListKey, null))
        assertEquals(site.url, prefs.getString(AppTestApp.lastUrlKey, null))
    }

    @Test
    fun singleLineLoadsMerchantUrlAsItIs() {
        // In single-line mode the merchant URL is loaded without the /m/index.html suffix.
        AppTestApp.singleLine = true
        AppTestApp.merchantUrl = "${site.url}/home"
        assertEquals("${site.url}/home", loadedUrl(launchAndFindRoute()))
    }

    @Test
    fun noRouteShowsRetryDialogAndRetryLoadsOnceARouteAnswers() {
        // Both the merchant URL and the backup now point at dead ports, so no route can answer.
        AppTestApp.merchantUrl = deadUrl
        val activity = launchAndFindRoute()
        assertFalse(activity.loadingDialog.dialog.isShowing)
        val dialog = latestDialog()!!
        // The message ends in a parenthesised code of the form digits-xxxx-xxxx.
        assertTrue(shadowOf(dialog).message.matches(Regex(".*\\(\\d+-.{4}-.{4}\\)")))
        // The live site is set before the click so the retried search finds a route.
        AppTestApp.merchantUrl = site.url
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !X5_Activity.speedTestRunning }
        assertEquals("${site.url}/m/index.html", loadedUrl(activity))
    }

    @Test
    fun lastUrlSavedUnderADayAgoLoadsAtOnceAndAnOlderOneDoesNot() {
        val app = AppTestApp.instance!!
        app.saveLastUrl("${site.url}/recent", true)
        // The activity is only created here, so the saved recent URL has to load during creation.
        val recent = Robolectric.buildActivity(X5_Activity::class.java).create().get()
        assertEquals("${site.url}/recent/m/index.html", loadedUrl(recent))
        waitFor { !X5_Activity.speedTestRunning }
        app.saveLastUrl("${site.url}/old", true)
        // 86400001 ms is one day plus one millisecond, which puts the saved time just past the
        // one-day limit.
        app.preferences!!.edit().putLong(AppTestApp.lastUrlTimeKey, System.currentTimeMillis() - 86400001).apply()
        val old = Robolectric.buildActivity(X5_Activity::class.java).create().get()
        assertNotEquals("${site.url}/old/m/index.html", loadedUrl(old))
        waitFor { !X5_Activity.speedTestRunning }
    }

    @Test
    fun noNetworkShowsRetryDialog() {
        val connectivity = AppTestApp.instance!!.getSystemService(ConnectivityManager::class.java)
        // With no active network info the device looks offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launchAndFindRoute()
        assertEquals("No network", shadowOf(latestDialog()!!).title)
    }

    @Test
    fun trackingUrlReplacesKeysInPlaceAndSkipsBlankOrZeroValues() {
        AppTestApp.affiliateCode = "aff"
        AppTestApp.fbPixelId = ""
        AppTestApp.tid = "t1"
        AppTestApp.snowBallAppId = "0"
        // The blank fbPixelId and the "0" snowBallAppId are left out, and gaid=g1 is added at the
        // end.
        assertEquals("https://a.example/m/index.html?affiliateCode=aff&tid=t1&gaid=g1", X5_Activity.buildTrackingUrl("https://a.example", "g1"))
        AppTestApp.singleLine = true
        // tid=old is replaced in place by t1, x=1 is kept, affiliateCode is added at the end, and
        // a gaid of "0" is left out.
        assertEquals("https://a.example/p?tid=t1&x=1&affiliateCode=aff", X5_Activity.buildTrackingUrl("https://a.example/p?tid=old&x=1", "0"))
    }

    @Test
    fun backGoesBackInTheWebViewHistory() {
        val activity = launchAndFindRoute()
        // Two history entries give the WebView a page to go back to.
        shadowOf(activity.webView).pushEntryToHistory("${site.url}/first")
        shadowOf(activity.webView).pushEntryToHistory("${site.url}/second")
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun systemBarsHideInLandscapeAndShowInPortrait() {
        val activity = launchAndFindRoute()
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        val insets = activity.window.insetsController!!
        activity.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // In landscape both bar bits are cleared and the bars come back only on a swipe.
        assertEquals(0, insets.requestedVisibleTypes and bars)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        activity.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(bars, insets.requestedVisibleTypes and bars)
    }

    @Test
    fun attributionDataReachesGaidAndThePageUrl() {
        // The Adjust stub is a process-wide object, so its counters are reset before counting.
        Adjust.resumes = 0
        Adjust.pauses = 0
        Adjust.googleAdId = "ad-1"
        OpenInstall.installData = """{"affiliateCode":"inv7"}"""
        val app = start("ADJUST_APP_TOKEN" to "tok1", "com.openinstall.APP_KEY" to "oi1")
        AppTestApp.merchantUrl = site.url
        try {
            X5_Activity.speedTestRunning = false
            val controller = Robolectric.buildActivity(X5_Activity::class.java).setup()
            waitFor { !X5_Activity.speedTestRunning }
            assertEquals(1, Adjust.resumes)
            assertEquals("ad-1", app.getGaid())
            // affiliateCode comes from the OpenInstall install JSON and gaid comes from Adjust's
            // ad id.
            assertEquals("${site.url}/m/index.html?affiliateCode=inv7&gaid=ad-1", loadedUrl(controller.get()))
            controller.pause()
            assertEquals(1, Adjust.pauses)
        } finally {
            // The stub statics are reset so that later tests get a null ad id and empty install
            // data.
            Adjust.googleAdId = null
            OpenInstall.installData = ""
        }
    }
}
