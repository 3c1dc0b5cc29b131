/*
 * Opens a file in the desktop's viewer and extracts a zip archive into a folder. open runs on the
 * IO dispatcher and prefers java.awt.Desktop, falling back to a command chosen by the detected OS.
 * unzip writes each entry under the destination and skips entries whose canonical path falls
 * outside it.
 */
package vet.inpulse.shared.desktop

import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

suspend fun File.open() {
    withContext(Dispatchers.IO) {

        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(absoluteFile)
        } else {
            // Fall back to the platform's own viewer when java.awt.Desktop is unavailable
            val runtime = Runtime.getRuntime()
            when (NativePlatform.current) {
                KotlinPlatform.Desktop.Win -> {
                    // Only a path ending in "pdf" (any case) goes to the URL handler; any other
                    // file, such as scan.PNG, goes to the image viewer.
                    if (path.endsWith("pdf", ignoreCase = true)) {
                        runtime.exec("rundll32 url.dll,FileProtocolHandler $absolutePath")
                    } else {
                        runtime.exec("rundll32.exe C:\\WINDOWS\\System32\\shimgvw.dll,ImageView_Fullscreen $absolutePath")
                    }
                }
                KotlinPlatform.Desktop.Mac -> {
                    runtime.exec(arrayOf("/usr/bin/open", absolutePath))
                }
                KotlinPlatform.Desktop.Linux -> {
                    runtime.exec(arrayOf("gnome-open", absolutePath))
                }
                else -> {
                    // Any other detected platform cannot open files and fails here.
                    throw IllegalArgumentException("Illegal Operation System. File cannot be opened")
                }
            }
        }
    }
}

@Throws(IOException::class)
fun File.unzip(destination: File) {
    val zip = ZipFile(this)
    val files = zip.entries()
    // The canonical form resolves .. and links, so the prefix check below compares real paths.
    val destinationPath = destination.canonicalFile.toPath()
    var currentFile: File
    var currentFOS: FileOutputStream? = null

    try {
    while (files.hasMoreElements()) {
        var eis: InputStream? = null
        var outside = false
        try {
            val entry = files.nextElement()
            eis = zip.getInputStream(entry)
            val buffer = ByteArray(1024)

            currentFile = File(destination.absolutePath + "/" + entry.name)
            // An entry named ../x.txt resolves above destinationPath, so it is flagged as outside
            // and rejected.
            if (!currentFile.canonicalFile.toPath().startsWith(destinationPath)) {
                outside = true
                throw IOException("Zip entry is outside of the destination folder: ${entry.name}")
            }
            if (entry.isDirectory) {
                currentFile.mkdirs()
                continue
            } else {
                // Parent folders are created first because a file entry can arrive without its
                // directory entry.
                currentFile.parentFile.mkdirs()
                currentFile.createNewFile()
            }

            currentFOS = FileOutputStream(currentFile)

            do {
                val read = eis.read(buffer)
                if (read == -1) break
                currentFOS.write(buffer, 0, read)
            } while (true)
        } catch (ioe: IOException) {
            ioe.printStackTrace()
            // Outside entries are only printed and skipped, so extraction continues; any other
            // IOException aborts the whole unzip.
            if (!outside) throw ioe
        } finally {
            // Close failures are swallowed so they neither hide the original exception nor stop
            // the loop.
            try {
                eis?.close()
            } catch (ioe: IOException) {
            }
            try {
                currentFOS?.close()
            } catch (ioe: IOException) {
            }
        }
    }
    } finally {
        // The archive is closed even when an entry fails.
        zip.close()
    }
}
