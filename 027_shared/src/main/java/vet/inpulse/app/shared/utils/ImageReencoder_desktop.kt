/*
 * Decodes the byte array as an image with Skia and re-encodes it as PNG bytes on the Default
 * dispatcher.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

suspend fun ByteArray.reencodeAsPng(): ByteArray =
    withContext(Dispatchers.Default) {
        val image = Image.makeFromEncoded(this@reencodeAsPng)
        val pngData = image.encodeToData(EncodedImageFormat.PNG)!!
        pngData.bytes
    }
