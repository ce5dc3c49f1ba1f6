/*
 * Robolectric tests of AppTestApp startup. Each test reruns onCreate through start, with any extra
 * manifest meta-data. The tests check the settings read from the manifest, the user agent, which
 * SDKs start, the cleanup of stored routes when the version changes, the WebView lock check and
 * the stored-state helpers.
 */
package prod.apptest.com

import android.os.Build
import android.os.Looper
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.fm.openinstall.OpenInstall
import com.transsion.athena.attribution.ReferrerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings
import unnamed.DeviceIdentity
import unnamed.SdkCore
import unnamed.UserAgentUtil
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTestAppTest {
    @Before
    fun resetStandIns() {
        // onCreate only ever sets these static flags, so each one is reset before every test. That
        // way a test sees only what its own start did.
        AppsFlyerLib.getInstance().started = false
        Adjust.config = null
        OpenInstall.preInitialized = false
        SdkCore.activityTracker = null
        ReferrerTask.runs = 0
    }

    @Test
    fun startWithShippedManifestReadsSettingsAndStartsNoSdk() {
        // A known default user agent makes the expected string below exact: the wv token becomes
        // xx-xx, and the brand, shell version and device UUID are appended.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) Chrome")
        start()
        assertEquals("https://m1.site.example", AppTestApp.merchantUrl)
        assertFalse(AppTestApp.singleLine)
        assertEquals("", AppTestApp.affiliateCode)
        assertEquals("access_m1_domainRoute", AppTestApp.domainRouteTimeKey)
        assertEquals("https://m1.www.update-api.example/api/app/latest?os=android", AppTestApp.updateUrl)
        assertEquals(
            "Mozilla/5.0 (Linux; Android 15; xx-xx) Chrome/${Build.BRAND} AppShellVer:1.0.0 UUID/${DeviceIdentity.uuid}",
            UserAgentUtil.userAgent
        )
        // With none of the SDK keys in the shipped manifest, no SDK starts.
        assertFalse(AppsFlyerLib.getInstance().started)
        assertNull(Adjust.config)
        assertFalse(OpenInstall.preInitialized)
        assertNull(SdkCore.activityTracker)
    }

    @Test
    fun sdkKeysStartEachSdkAndTheAthenaBlock() {
        // All four keys are given at once. The Athena id "1234" is read as the long 1234.
        val app = start("APPSFLYER_KEY" to "af1", "ADJUST_APP_TOKEN" to "adj1", "com.openinstall.APP_KEY" to "oi1", "SNOW_BALL_APP_ID" to "1234")
        assertEquals("af1", AppsFlyerLib.getInstance().key)
        assertTrue(AppsFlyerLib.getInstance().started)
        assertEquals("adj1", Adjust.config!!.appToken)
        assertTrue(OpenInstall.preInitialized)
        val tracker = SdkCore.activityTracker!!
        assertEquals(1234L, tracker.appId)
        val looper = shadowOf(Looper.getMainLooper())
        // The referrer task is posted 3000 ms after onCreate: at 2999 ms it has not run, and one
        // more millisecond runs it once.
        looper.idleFor(Duration.ofMillis(2999))
        assertEquals(0, ReferrerTask.runs)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, ReferrerTask.runs)
        // A second onCreate keeps the first tracker rather than creating another.
        app.onCreate()
        assertSame(tracker, SdkCore.activityTracker)
    }

    @Test
    fun athenaIdOutsideTheRangeStopsBeforeTheTracker() {
        // An id of 99 leaves activityTracker null, while 1234 in the test above creates it.
        start("SNOW_BALL_APP_ID" to "99")
        assertNull(SdkCore.activityTracker)
    }

    @Test
    fun newVersionClearsCachedRouteAndLastUrl() {
        val app = AppTestApp.instance!!
        val prefs = app.preferences!!
        app.saveDomainRoute(listOf("https://a.example"))
        app.saveLastUrl("https://a.example", true)
        // A start with the same version keeps the saved route list and last URL.
        start()
        assertEquals("[\"https://a.example\"]", prefs.getString(AppTestApp.domainRouteListKey, null))
        assertEquals("https://a.example", prefs.getString(AppTestApp.lastUrlKey, null))
        // A new version string makes onCreate reset the route list to "[]" and the last URL to "".
        start("version" to "2.0.0")
        assertEquals("[]", prefs.getString(AppTestApp.domainRouteListKey, null))
        assertEquals("", prefs.getString(AppTestApp.lastUrlKey, null))
    }

    @Test
    fun checkWebViewLockReplacesAHeldLockAndKeepsAFreeOne() {
        val app = AppTestApp.instance!!
        val lock = File(app.dataDir, "app_webview/webview_data.lock")
        lock.parentFile!!.mkdirs()
        lock.writeText("state")
        // While no one holds the lock, the file keeps its contents.
        AppTestApp.checkWebViewLock(app, "")
        assertEquals("state", lock.readText())
        // While this channel holds the lock, checkWebViewLock replaces the file with an empty one.
        RandomAccessFile(lock, "rw").channel.use {
            it.lock()
            AppTestApp.checkWebViewLock(app, "")
        }
        assertTrue(lock.exists())
        assertEquals("", lock.readText())
    }

    @Test
    fun storedState() {
        val app = AppTestApp.instance!!
        val prefs = app.preferences!!
        app.saveLastUrl("https://a.example", true)
        assertTrue(prefs.getLong(AppTestApp.lastUrlTimeKey, -1) > 0)
        // A blank URL stores -1 as the time, which the default of 0 here tells apart from a
        // missing key.
        app.saveLastUrl(" ", true)
        assertEquals(-1L, prefs.getLong(AppTestApp.lastUrlTimeKey, 0))
        prefs.edit().putString("gaid_m1", " ").apply()
        // A blank stored advertising id reads back as "".
        assertEquals("", app.getGaid())
        assertEquals("cache_m1_lastUrl", AppTestApp.joinKeys("cache", "m1", "lastUrl"))
        AppTestApp.addUrl(" https://a.example/ ")
        // addUrl trims the spaces and the trailing slash before storing.
        assertTrue("https://a.example" in AppTestApp.urlSet)
    }
}
