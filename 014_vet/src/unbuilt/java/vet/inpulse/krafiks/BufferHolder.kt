/*
 * Holds a reusable direct pixel buffer and the Skia ImageInfo that describes it; resizeIfNeeded
 * must run before either is read, since both start null.
 */
package vet.inpulse.krafiks

import java.nio.ByteBuffer
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

data class BufferHolder(
    var buffer: ByteBuffer? = null,
    var imageInfo: ImageInfo? = null,
    private var bufferSize: Int = 0
) {
    fun resizeIfNeeded(newWidth: Int, newHeight: Int) {
        val newBufferSize = newWidth * newHeight * 4

        // The buffer only grows, so after shrinking it keeps a larger capacity than width times
        // height times 4.
        if (newBufferSize > bufferSize) {
            buffer = ByteBuffer.allocateDirect(newBufferSize)
            bufferSize = newBufferSize
        }

        imageInfo = ImageInfo(
            newWidth, newHeight,
            ColorType.RGBA_8888,
            ColorAlphaType.UNPREMUL
        )
    }
}
