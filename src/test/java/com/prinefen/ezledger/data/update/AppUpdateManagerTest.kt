/*
 * Tests AppUpdateManager's check, download and install steps against a local stub vendor API
 * server. serve starts a fresh server, optionally publishing random update bytes with a version
 * code, and points ApiBase at it through a system property. Both the server and the property are
 * cleaned up after each test. check offers only a version code above the build's own. download
 * must yield the served bytes matching the announced hash. requestInstall either opens the
 * unknown-sources settings or starts a view intent through the file provider.
 */
package com.prinefen.ezledger.data.update

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.BuildConfig
import com.prinefen.ezledger.auth.ApiBase
import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.VendorApiServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateManagerTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private var server: VendorApiServer? = null

    @After
    fun stop() {
        server?.stop()
        System.clearProperty(ApiBase.PROPERTY)
    }

    /**
     * Stops any earlier server first, so a test can call serve twice. With null, no update file is
     * published. Returns the served bytes so the download can be compared with them.
     */
    private fun serve(versionCode: Long?): ByteArray {
        server?.stop()
        val bytes = Random.nextBytes(100_000)
        val options = VendorApiServer.Options()
        if (versionCode != null) {
            options.updateFile = temp.newFile().toPath().also { it.toFile().writeBytes(bytes) }
            options.updateVersionCode = versionCode
            options.updateVersionName = "1.31"
        }
        // Port 0 lets the system pick a free port, and baseUrl reflects the chosen one.
        server = VendorApiServer.start(0, emptyMap(), temp.newFolder().toPath(), options)
        // Set only after start because the URL includes the port that was chosen.
        System.setProperty(ApiBase.PROPERTY, server!!.baseUrl())
        return bytes
    }

    @Test
    fun onlyANewerVersionIsOfferedAndItsDownloadHasTheServedBytes() = runBlocking {
        // The same version code as the running build is not newer, so check returns null.
        serve(BuildConfig.VERSION_CODE.toLong())
        assertNull(AppUpdateManager.check())

        val bytes = serve(BuildConfig.VERSION_CODE + 1L)
        val update = AppUpdateManager.check()!!
        assertEquals("1.31", update.version)
        // Only the release date's shape is checked: four, two and two digits.
        assertTrue(update.releaseDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        val file = AppUpdateManager.download(context, update)
        assertArrayEquals(bytes, file.readBytes())

        // A package that is not the announced one is dropped.
        val error = runCatching { AppUpdateManager.download(context, update.copy(sha256 = "0".repeat(64))) }
        // The downloaded bytes no longer match the given sha256, so download throws IOException.
        // The file from the earlier download no longer exists.
        assertTrue(error.exceptionOrNull() is IOException)
        assertFalse(file.exists())
    }

    @Test
    fun aRefusedDownloadFailsWithTheServersMessage() = runBlocking {
        serve(null)
        // The download URL is built by hand from the resolved update API base, because no check
        // result exists when nothing is published.
        val url = ApiBase.resolve(BuildConfig.APP_UPDATE_API_URL) + "/download"
        val error = runCatching {
            AppUpdateManager.download(context, AppUpdateInfo(499, "1.31", "2026-10-09", url, "", -1))
        }.exceptionOrNull()
        // The failure's message is the text the server sent with its refusal.
        assertEquals("No update is published", error?.message)
    }

    @Test
    fun installStartsOnlyWithTheInstallPermission() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The file sits under cacheDir/updates, which appears as the updates path in the content
        // URI asserted below.
        val file = File(activity.cacheDir, "updates/ezledger-499.apk")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(10))
        val packageManager = shadowOf(activity.packageManager)

        // Without install permission, requestInstall returns false and starts the unknown app
        // sources settings screen instead.
        packageManager.setCanRequestPackageInstalls(false)
        assertFalse(AppUpdateManager.requestInstall(activity, file))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        packageManager.setCanRequestPackageInstalls(true)
        assertTrue(AppUpdateManager.requestInstall(activity, file))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.prinefen.ezledger.fileprovider/updates/ezledger-499.apk", install.data.toString())
        // The installer must be granted read access to the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
