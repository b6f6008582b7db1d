/*
 * Saves a feed item's largest image into the public Downloads folder and tells the user where it
 * went. requestSaveImage asks for the storage write permission and only then calls saveImage.
 * saveImage logs a usage event, shows a progress dialog tagged "saving_image", downloads the image
 * and writes it to a file with a unique name. The file is then registered with the media store and
 * a notification with a preview, open and share actions is posted. The main-thread subscriber then
 * dismisses the dialog and shows a toast, or on error shows an alert whose retry runs saveImage
 * again.
 */
package flipboard.util

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLDialogFragment
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager

import java.io.File
import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.ResponseBody

import okio.Okio

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

/**
 * Util for saving images
 */
object ImageSave {

    /**
     * Named logger for this object, obtained through Log.getLog, so it starts disabled if no log
     * of that name existed yet.
     */
    @JvmField
    val log = Log.getLog("imageSave")

    @JvmStatic
    fun requestSaveImage(activity: FlipboardActivity, item: FeedItem, section: Section?) {
        // The permission result decides the path: a grant starts the save, and a refusal shows the
        // generic error toast with nothing downloaded.
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(object : ObserverAdapter<Boolean>() {
            override fun onNext(isGranted: Boolean) {
                if (isGranted) {
                    saveImage(activity, item, section)
                } else {
                    activity.statusToast().show(R.drawable.status_alert, activity.getString(R.string.flip_generic_error))
                }
            }
        })
    }

    @JvmStatic
    internal fun saveImage(activity: FlipboardActivity, item: FeedItem, section: Section?) {
        // Items that cannot be saved only record an unwanted usage event, with no dialog, download
        // or notification after it.
        if (!item.canSaveImage()) {
            FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "try_save_invalid_image")
        } else {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
            // The section id is added only when a section was passed, so saves outside a section
            // still submit the event.
            if (section != null) {
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            }
            usageEvent.set(UsageEvent.CommonEventData.item_id, item.idString)
                    .set(UsageEvent.CommonEventData.item_type, item.type)
                    .set(UsageEvent.CommonEventData.url, item.sourceURL)
                    .set(UsageEvent.CommonEventData.display_style, item.displayStyle).submit()
            val largestUrl = item.largestUrl
            assert(largestUrl != null)
            val progressDialogFragment = FLProgressDialogFragment()
            progressDialogFragment.setMessage(R.string.save_image_progress_message)
            progressDialogFragment.indeterminate = true
            progressDialogFragment.cancelable = false
            // The dialog is shown only while the activity is active, but the download goes ahead
            // either way; the later callbacks check isActive again before touching fragments.
            if (activity.isActive) {
                progressDialogFragment.show(activity.supportFragmentManager, "saving_image")
            }

            val request = Load.with(activity).load(largestUrl).url()
            // A null request becomes an error observable, so a missing URL takes the same onError
            // path as a failed download.
            val observable = if (request != null) Download.fetchResponseBody(request, Load.imageDownloadClient) else null
            (observable ?: Observable.error<ResponseBody?>(NullPointerException("url is null")))
                    .map(Func1<ResponseBody?, File> { responseBody ->
                        try {
                            val outputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            outputDirectory.mkdirs()
                            // The last path segment of the decoded URL becomes the file name; for
                            // example, .../img/photo.jpg gives photo.jpg.
                            val url = HttpUrl.parse(Uri.decode(largestUrl))!!
                            val unsafeFilename = url.pathSegments().get(url.pathSize() - 1)
                            // fileInDirectory throws if the name resolves outside Downloads, and
                            // that ends in onError.
                            var file = fileInDirectory(outputDirectory, unsafeFilename)
                            // An existing file is never overwritten: the current time in
                            // milliseconds goes before the extension, so photo.jpg becomes
                            // photo-<millis>.jpg, while a name with no dot, or one whose only dot
                            // is first such as .png, gets the suffix at its end.
                            if (file.exists()) {
                                val index = unsafeFilename.lastIndexOf('.')
                                val newFilename: String
                                if (index > 0) {
                                    newFilename = unsafeFilename.substring(0, index) + "-" + System.currentTimeMillis() + unsafeFilename.substring(index)
                                } else {
                                    newFilename = unsafeFilename + "-" + System.currentTimeMillis()
                                }
                                file = fileInDirectory(outputDirectory, newFilename)
                            }
                            file.createNewFile()
                            // use closes the sink even if the copy fails; the body itself is
                            // closed in the finally below.
                            Okio.sink(file).use { sink -> responseBody!!.source().readAll(sink) }


                            // Describes the saved file for the media store; the bucket id is the
                            // hash of the lowercased folder path and the bucket name is the
                            // lowercased folder name.
                            val values = ContentValues()
                            values.put(MediaStore.Images.ImageColumns.TITLE, ItemDisplayUtil.getTitle(item))
                            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, ItemDisplayUtil.getTitle(item))
                            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, item.description)
                            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, responseBody.contentType().toString())
                            val parentFile = file.parentFile
                            val path = parentFile.absolutePath.toLowerCase()
                            val name = parentFile.name.toLowerCase()
                            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode())
                            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name)
                            values.put("_size", file.length())
                            values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // From Android 10 MediaStore takes no file paths: the media
                                // scanner registers the file instead.
                                MediaScannerConnection.scanFile(FlipboardApplication.instance, arrayOf(file.absolutePath),
                                        arrayOf(values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE)), null)
                            } else {
                                FlipboardApplication.instance.contentResolver
                                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            }
                            log.info("Image saved to %s", file.absoluteFile)
                            file
                        } catch (e: IOException) {
                            Log.mainLog.warnException(e)
                            throw RuntimeException(e)
                        } finally {
                            // Runs on success and failure alike, so the response body is closed
                            // once the map finishes; a failing close is only logged.
                            try {
                                responseBody?.close()
                            } catch (e: Exception) {
                                Log.mainLog.warnException(e)
                            }
                        }
                    }).doOnNext(Action1<File> { file ->
                val contentUri = FileProvider.getUriForFile(activity, activity.getResources().getString(R.string.file_provider_authority), file)
                // Opens the saved file through the app's FileProvider content URI; the read grant
                // lets the viewing app open that URI.
                val openIntent = Intent(Intent.ACTION_VIEW)
                openIntent.setDataAndType(contentUri, "image/*")
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Both pending intents use request code 0, but their actions differ, so they stay
                // separate intents.
                val pendingViewIntent = PendingIntent.getActivity(activity, 0, openIntent, PendingIntent.FLAG_IMMUTABLE)

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "image/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                // Lets the app shared to read the content URI too.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val pendingShareIntent = PendingIntent.getActivity(activity, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE)

                // Decodes the image, halved while it stays at least the screen's width, so the
                // notification can show a preview. The same bitmap also supplies the square large
                // icon; a file that does not decode gets a notification without a preview.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, options)
                options.inSampleSize = 1
                // Example: a 4000 px wide image on a 1080 px screen gives 4000/2 = 2000 ≥ 1080, so
                // the size becomes 2; then 4000/4 = 1000 < 1080 stops the loop, and the image
                // decodes 2000 px wide. If the bounds decode fails, the width is not positive and
                // the loop does not run.
                while (options.outWidth / (options.inSampleSize * 2) >= activity.resources.displayMetrics.widthPixels) options.inSampleSize *= 2
                options.inJustDecodeBounds = false
                val decodedImage = BitmapFactory.decodeFile(file.absolutePath, options)
                val builder = NotificationCompat.Builder(activity)
                        .setContentIntent(pendingViewIntent)
                        .setAutoCancel(true)
                        .setContentTitle(activity.getString(R.string.save_successful_title))
                        .addAction(NotificationCompat.Action(
                                activity.getString(R.string.share_image_title), pendingShareIntent))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(ContextCompat.getColor(activity, R.color.brand_red))
                        .setStyle(NotificationCompat.BigPictureStyle()
                                .bigLargeIcon(decodedImage?.let { cropSquare(it) })
                                .bigPicture(decodedImage))
                val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // With a fixed id, each new save replaces the previous save notification rather
                // than adding another.
                notificationManager.notify(522592, builder.build())
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(object : ObserverAdapter<File>() {
                // Runs on the main thread after the file and notification are done; the dialog is
                // found by the tag it was shown with, not through progressDialogFragment.
                override fun onNext(file: File) {
                    if (activity.isActive) {
                        val imageSave = activity.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
                        imageSave?.dismiss()
                    }
                    activity.statusToast().show(R.drawable.status_successful, activity.getString(R.string.save_successful_title))
                }

                // Any error in the chain lands here, from a missing URL to a failed write; while
                // the activity is inactive, it is dropped without a dialog.
                override fun onError(e: Throwable) {
                    if (activity.isActive) {
                        val imageSave = activity.supportFragmentManager.findFragmentByTag("saving_image") as FLDialogFragment?
                        imageSave?.dismiss()
                        val alertDialogFragment = FLAlertDialogFragment()
                        alertDialogFragment.setTitleResource(R.string.flip_generic_error)
                        alertDialogFragment.cancelable = false
                        alertDialogFragment.setPositiveButton(R.string.retry_button)
                        alertDialogFragment.setNegativeButton(R.string.cancel_button)
                        alertDialogFragment.listener = object : FLDialogAdapter() {
                            override fun onPositiveClicked(dialog: DialogFragment) {
                                // Retry runs the whole save again, including a new usage event and
                                // a new progress dialog.
                                saveImage(activity, item, section)
                            }
                        }
                        alertDialogFragment.show(activity.supportFragmentManager, "save_failed")
                    }
                }
            })
        }
    }

    /**
     * Returns directory/name only when its canonical parent is exactly the canonical directory, so
     * names such as ../x or a/b are rejected with an IOException.
     */
    @Throws(IOException::class)
    private fun fileInDirectory(directory: File, name: String): File {
        val file = File(directory, name)
        if (file.canonicalFile.parentFile != directory.canonicalFile) {
            throw IOException("Invalid file name: $name")
        }
        return file
    }

    /**
     * Cuts the largest centred square from src and scales it down to at most 512 px a side. For
     * example, 800x600 gives xOffset 100 and size 600, scaled by 512/600 to 512x512, while 300x400
     * keeps a 300 px square from yOffset 50, unscaled.
     */
    @JvmStatic
    internal fun cropSquare(src: Bitmap): Bitmap {
        val width = src.width
        val height = src.height
        var xOffset = 0
        var yOffset = 0
        var size = width
        if (width > height) {
            xOffset = (width - height) / 2
            size = height
        } else {
            yOffset = (height - width) / 2
        }

        val maxSize = 512f
        // With a null matrix, createBitmap copies the square at its own size.
        var matrix: Matrix? = null
        if (size > maxSize) {
            val scale = maxSize / size
            matrix = Matrix().apply { setScale(scale, scale) }
        }
        return Bitmap.createBitmap(src, xOffset, yOffset, size, size, matrix, true)
    }
}
