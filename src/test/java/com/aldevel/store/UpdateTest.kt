/*
 * Runs the in-app updater end to end. A local HTTP server serves a manifest and an APK out of a
 * temporary folder, and the JVM proxy properties send every request to it. The shadow package
 * manager decides how the installed app and the downloaded file are signed and named. Each test
 * publishes a version, presses an update button on one of the screens, waits for a toast or a
 * dialog, then checks the file left in the cache and any intent that was started. setUp and
 * tearDown pair the server and the proxy properties per test, so no test reaches another's server.
 */
package com.aldevel.store

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The updater through both screens' update buttons, against the update server's stand-in
 * (stubs/). The https requests can't pass the proxy, so every manifest comes from the mirror.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: UpdateServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val pm get() = shadowOf(app.packageManager)
    /**
     * The path the updater saves its download to; the FileProvider URI expected in
     * errorScreenReinstallsTheSameVersion maps to the same apk/update.apk.
     */
    private val apk get() = File(app.cacheDir, "apk/update.apk")
    /**
     * One signature is given both to the installed app and, by default, to every published
     * download, so signer checks pass unless a test passes another.
     */
    private val signer = Signature("0a0b0c")

    @Before
    fun setUp() {
        server = UpdateServer(folder.root)
        // Both schemes are routed, so http and https connections alike reach the local server,
        // which answers by the last path segment whatever the host.
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", server.port.toString())
        }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(signer)
        // FileProvider keeps the roots of an earlier test's data folder in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        server.close()
        listOf("http", "https").forEach { System.clearProperty("$it.proxyHost"); System.clearProperty("$it.proxyPort") }
    }

    private fun signedBy(signature: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }

    /** Puts version 2.0 with [versionCode] on the server, and says what the OS reads from the download. */
    private fun publish(versionCode: Int, size: Int = 20_000, pkg: String = app.packageName, by: Signature = signer) {
        File(folder.root, "app.json").writeText(
            """{"versionCode":$versionCode,"versionName":"2.0","apkUrl":"http://mirror.downloads.example/store/app.apk"}""")
        File(folder.root, "app.apk").writeBytes(ByteArray(size))
        // The archive info is keyed by the download path, so whatever the updater reads back from
        // update.apk reports pkg and by, whatever bytes were written.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = pkg; signingInfo = signedBy(by) })
    }

    /** Presses [button] and runs the main looper until the update has shown its outcome. */
    private fun press(activity: Activity, button: Int) {
        val toasts = ShadowToast.shownToastCount()
        activity.findViewById<View>(button).performClick()
        val deadline = System.currentTimeMillis() + 30_000
        // Stops after two new toasts since the press, or once any dialog exists; a dialog is how
        // the missing install permission shows up. Idling runs the work posted to the main looper,
        // and the short sleep gives other threads time to move on; after 30 seconds the test
        // fails.
        while (ShadowToast.shownToastCount() < toasts + 2 && ShadowDialog.getLatestDialog() == null) {
            check(System.currentTimeMillis() < deadline) { "the update showed no outcome" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun errorScreen() = Robolectric.buildActivity(ErrorActivity::class.java).setup().get()

    @Test
    fun mainScreenSaysUpToDateFromTheMirrorsManifest() {
        // Version code 1 does not count as newer here: the toast shows the installed name 1.0, and
        // no download is kept.
        publish(versionCode = 1)
        press(main(), R.id.btnUpdateFab)
        assertEquals("نسخه فعلی به‌روز است (1.0)", ShadowToast.getTextOfLatestToast())
        assertFalse(apk.exists())
    }

    @Test
    fun newerVersionWithoutInstallPermissionLeadsToItsSettings() {
        publish(versionCode = 2)
        val main = main()
        press(main, R.id.btnUpdateFab)
        assertTrue(apk.exists())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the positive button's work so that the settings intent is queued.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.aldevel.store", settings.dataString)
    }

    @Test
    fun errorScreenReinstallsTheSameVersion() {
        // Unlike the main screen, the error screen still downloads and installs version code 1.
        publish(versionCode = 1)
        // With the install permission granted, no dialog appears and the installer intent is
        // started directly.
        pm.setCanRequestPackageInstalls(true)
        val error = errorScreen()
        press(error, R.id.btnUpdate)
        val installer = shadowOf(error).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.aldevel.store.fileprovider/apk/update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer needs the read grant to open the content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("نصب نسخه 2.0…", ShadowToast.getTextOfLatestToast())
        // The whole 20,000-byte body was saved.
        assertEquals(20_000L, apk.length())
    }

    @Test
    fun anotherPackageOrSignerFailsAndDeletesTheFile() {
        pm.setCanRequestPackageInstalls(true)
        val error = errorScreen()
        // Two bad downloads: the right signer under another package, then the right package with a
        // different signer; each must be deleted, and no installer may be started.
        for ((pkg, by) in listOf("com.other.store" to signer, app.packageName to Signature("ffff"))) {
            publish(versionCode = 2, pkg = pkg, by = by)
            press(error, R.id.btnUpdate)
            assertFalse(apk.exists())
            assertNull(shadowOf(error).nextStartedActivity)
        }
    }

    @Test
    fun fileUnder10000BytesFails() {
        // 9,999 bytes is one byte under the 10,000 limit named in the test.
        publish(versionCode = 2, size = 9_999)
        pm.setCanRequestPackageInstalls(true)
        val error = errorScreen()
        press(error, R.id.btnUpdate)
        assertNull(shadowOf(error).nextStartedActivity)
        // Whatever toast came last, it is not the install message.
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("نصب"))
    }

    @Test
    fun noServerWithA2xxAnswerFails() {
        // Nothing was published, so the server answers 404 for the manifest; here only toasts can
        // end press.
        pm.setCanRequestPackageInstalls(true)
        val error = errorScreen()
        press(error, R.id.btnUpdate)
        assertNull(shadowOf(error).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(apk.exists())
    }
}
