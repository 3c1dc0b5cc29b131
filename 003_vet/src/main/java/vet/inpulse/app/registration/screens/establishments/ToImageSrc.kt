/*
 * Converts a picked PlatformFile into the cropper's ImageSrc by suspending on the shared
 * asImageSrc helper.
 */
package vet.inpulse.app.registration.screens.establishments

import com.attafitamim.krop.core.images.ImageSrc

import io.github.vinceglb.filekit.PlatformFile

import vet.inpulse.app.shared.utils.asImageSrc

private suspend fun PlatformFile.toImageSrc(): ImageSrc {
    return this.asImageSrc()
}
