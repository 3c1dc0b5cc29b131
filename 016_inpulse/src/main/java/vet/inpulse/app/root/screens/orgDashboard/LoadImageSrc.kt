package vet.inpulse.app.root.screens.orgDashboard

import com.attafitamim.krop.core.images.ImageSrc
import io.github.vinceglb.filekit.PlatformFile
import kotlinx.coroutines.withContext
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.utils.asImageSrc

/**
 * Loads the file as a cropper image source on the IO dispatcher.
 */
internal suspend fun loadImageSrc(file: PlatformFile): ImageSrc = withContext(AppDispatchers.io) {
    // Reading and decoding the file blocks, so it is kept off the main thread.
    file.asImageSrc()
}
