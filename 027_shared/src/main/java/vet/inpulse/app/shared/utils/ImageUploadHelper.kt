/*
 * Turns a picked file into a PNG upload: the bytes are read, re-encoded, buffered and hashed, then
 * handed to the caller's upload function while each progress step and any failure are reported
 * through onState.
 */
package vet.inpulse.app.shared.utils

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.readBytes
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import vet.inpulse.app.shared.sync.utils.waitForUploadCompletion
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.SupportedImageExtension
import vet.inpulse.shared.utils.md5

/**
 * Re-encodes an image file as PNG, hashes it, uploads it, and waits for completion.
 *
 * @return the final upload progress, or null if the file was empty or any step failed.
 */
suspend fun uploadImageFromPlatformFile(
    selectedFile: PlatformFile,
    onState: (LogoState) -> Unit,
    upload: (source: BufferedSource, ext: SupportedImageExtension, fileLength: Long, md5: ByteString) -> Flow<UploadProgress>,
): UploadProgress? {
    try {
        val bytes = selectedFile.readBytes()
        if (bytes.isEmpty()) {
            onState(LogoState.Failed(IOException("Selected file is empty or cant be read.")))
            return null
        }
        // Length and checksum come from these PNG bytes, not from the original file.
        val arrayOfBytes = bytes.reencodeAsPng()
        val source = Buffer().apply { write(arrayOfBytes) }

        source.use { buffered ->
            val fileLength = arrayOfBytes.size.toLong()
            // peek() hashes the buffer without consuming it, so upload still gets every byte.
            val fileChecksum = buffered.peek().md5()
            val flow = upload(
                buffered,
                SupportedImageExtension.PNG,
                fileLength,
                fileChecksum
            ).onEach {
                onState(LogoState.Uploading(it))
            }
            // use closes the buffer once the wait returns or throws.
            return flow.waitForUploadCompletion()
        }
    } catch (e: Exception) {
        // Errors from reading, re-encoding, hashing or the upload flow all end here, so the caller
        // gets null.
        onState(LogoState.Failed(e))
    }
    return null
}
