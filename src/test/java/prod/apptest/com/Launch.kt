package prod.apptest.com

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.MerchantSite

/** The start: Robolectric plays Android, the stand-in site plays the merchant's. Run with mvn test -Dtest=Launch. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // The site closes when the block ends, after everything is printed.
        MerchantSite().use { site ->
            AppTestApp.merchantUrl = site.url
            // Both candidates point at one site, so either route reaches it.
            AppTestApp.backupDomain = site.url
            val activity = launchAndFindRoute()
            println("Loaded URL: " + loadedUrl(activity))
            // Only a dialog that is still showing is printed.
            latestDialog()?.let { println("Dialog: " + shadowOf(it).title + " - " + shadowOf(it).message) }
            println("Last toast: " + latestToast())
        }
    }
}
