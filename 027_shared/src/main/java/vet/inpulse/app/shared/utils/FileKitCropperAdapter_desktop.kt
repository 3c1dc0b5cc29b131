/*
 * Desktop image helpers. One reads a picked file and decodes it with Skia into a cropper image
 * source, and the other encodes a Compose bitmap back to PNG bytes.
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

suspend fun PlatformFile.asImageSrc(): ImageSrc {
  // The whole file is read into memory on the IO dispatcher. Decoding then moves to Default
  // because it is CPU work.
  val bytes = withContext(Dispatchers.IO) {
    file.source().buffer().readByteArray()
  }
  val bitmap = withContext(Dispatchers.Default) {
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
  }
  return ImageBitmapSrc(bitmap)
}

suspend fun ImageBitmap.compressToPng(): ByteArray {
  val image = Image.makeFromBitmap(asSkiaBitmap())
  // encodeToData returns null when encoding fails, and the !! turns that into a
  // NullPointerException for the caller.
  return image.encodeToData(EncodedImageFormat.PNG)!!.bytes
}
