package flipboard.util

/**
 * A local image to upload: the file's path and the name to send with it.
 */
class ImageToUpload(val pathName: String, val fileName: String)
