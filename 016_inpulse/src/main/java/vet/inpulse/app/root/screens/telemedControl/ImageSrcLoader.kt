/*
 * Turns a picked file into a cropper image source lazily, only when the factory is invoked.
 */
package vet.inpulse.app.root.screens.telemedControl

import com.attafitamim.krop.core.images.ImageSrc

import io.github.vinceglb.filekit.PlatformFile

import kotlinx.coroutines.withContext

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.utils.asImageSrc

private class ImageSrcLoader(
    private val file: PlatformFile,
) : suspend () -> ImageSrc {
    /**
     * Reading the file runs on the IO dispatcher, off the caller's thread.
     */
    override suspend fun invoke(): ImageSrc =
        withContext(AppDispatchers.io) {
            file.asImageSrc()
        }
}
