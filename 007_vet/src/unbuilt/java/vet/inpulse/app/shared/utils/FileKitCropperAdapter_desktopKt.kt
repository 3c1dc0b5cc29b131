/*
 * Reads a file into a Compose image bitmap wrapped as a cropper image source, and encodes a bitmap
 * back to PNG bytes through Skia.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.attafitamim.krop.core.images.ImageBitmapSrc
import com.attafitamim.krop.core.images.ImageSrc

import io.github.vinceglb.filekit.PlatformFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.buffer
import okio.source

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Converts a [PlatformFile] to an [ImageSrc].
 */
suspend fun PlatformFile.asImageSrc(): ImageSrc {
    // The blocking read of the whole file runs on the IO dispatcher, keeping it off the caller's
    // thread.
    val fileBytes = withContext(Dispatchers.IO) { file.source().buffer().readByteArray() }
    val imageBitmap = withContext(Dispatchers.Default) {
        // Decoding is CPU work, so it runs on the Default dispatcher.
        Image.makeFromEncoded(fileBytes).toComposeImageBitmap()
    }
    return ImageBitmapSrc(imageBitmap)
}

/**
 * Compressing extension function for [ImageBitmap] instances to PNG.
 */
suspend fun ImageBitmap.compressToPng(): ByteArray {
    return Image.makeFromBitmap(asSkiaBitmap())
        .encodeToData(encodedImageFormat = EncodedImageFormat.PNG)!!
        .bytes
}
