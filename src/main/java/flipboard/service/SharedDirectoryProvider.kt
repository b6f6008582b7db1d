package flipboard.service

import java.io.File

internal object SharedDirectoryProvider : Function0<File> {

    /**
     * Returns the shared directory, creating it and any missing parents on first use.
     */
    override fun invoke(): File {
        // Create a shared/ directory in the app's files dir.
        val storageFile = File(FlipboardManager.instance.app.applicationContext.filesDir, "shared")
        if (!storageFile.exists()) {
            // The mkdirs result is not checked, so the returned File may not exist if creation
            // fails.
            storageFile.mkdirs()
        }
        return storageFile
    }
}
