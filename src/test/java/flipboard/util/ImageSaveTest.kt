/*
 * Starts one FlapServer per class and points the app's base URL at it. Each test calls
 * ImageSave.requestSaveImage for a FeedItem whose image URL varies, and waitFor pumps the main
 * looper until a condition holds or ten seconds pass. With permission granted, the image lands in
 * Downloads, a toast shows, and a notification offers sharing through a FileProvider content URI.
 * A second save gets a time-stamped name. A denied permission gives the generic error toast, and
 * an unreachable URL gives the save_failed dialog with no notification.
 */
package flipboard.util

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket

/** Saving an item's image to the Download folder, from the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImageSaveTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the notification manager, used to read the notifications the save posts.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Only the image URL differs between items, so the saved name comes from the URL's file name.
     */
    private fun item(url: String) = FeedItem("image").apply {
        id = "photo-1"
        title = "Sunrise"
        image = Image(url)
    }

    @Test
    fun savesTheImageToDownloadsAndOffersToShareIt() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Tries the reference PNG relative to the module directory first, then relative to the
        // repository root, since tests may run from either.
        val png = File("../../stubs/server/files/sunrise.png").takeIf { it.exists() } ?: File("stubs/server/files/sunrise.png")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        ImageSave.requestSaveImage(activity, item("$base/v1/static/sunrise.png"), null)
        // Waits for both the notification and the toast, which the save may post at different
        // times.
        waitFor { notifications.size() == 1 && ShadowToast.getLatestToast() != null }

        assertArrayEquals(png.readBytes(), File(downloads, "sunrise.png").readBytes())
        assertEquals(activity.getString(R.string.save_successful_title), (ShadowToast.getLatestToast().view as TextView).text)
        // The notification's first action wraps a share intent in a PendingIntent; savedIntent
        // gives that intent back.
        val share = shadowOf(notifications.allNotifications[0].actions[0].actionIntent).savedIntent
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://flipboard.app.fileprovider/download/sunrise.png", uri.toString())
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the URI through the content resolver gives the saved bytes, so the provider's
        // download path maps to the Downloads folder.
        assertArrayEquals(png.readBytes(), app.contentResolver.openInputStream(uri)!!.readBytes())

        // A second save keeps the first file and takes a name with the time in it.
        ImageSave.requestSaveImage(activity, item("$base/v1/static/sunrise.png"), null)
        // Two entries mean the first file was kept; the count holds only while the folder holds
        // just these two saves.
        waitFor { downloads.list()!!.size == 2 }
        assertTrue(downloads.list()!!.any { it.matches(Regex("sunrise-\\d+\\.png")) })
    }

    @Test
    fun aDeniedPermissionOrAFailedDownloadShowsAnError() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        ImageSave.requestSaveImage(activity, item("$base/v1/static/sunrise.png"), null)
        // Without the permission, the save first asks for it.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.flip_generic_error), (ShadowToast.getLatestToast().view as TextView).text)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // ServerSocket(0) binds a free port and use closes it again, so nothing listens there and
        // the download cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        ImageSave.requestSaveImage(activity, item("http://localhost:$closedPort/photo.png"), null)
        waitFor { activity.supportFragmentManager.findFragmentByTag("save_failed") != null }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("save_failed") as FLAlertDialogFragment)
        // The saving_image progress fragment is gone once the failure shows.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("saving_image"))
        assertEquals(0, notifications.size())
    }
}
