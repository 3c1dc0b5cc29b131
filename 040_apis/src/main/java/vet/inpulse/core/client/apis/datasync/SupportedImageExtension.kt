/*
 * Lists the image formats accepted for upload and maps each one to a ktor ContentType, with BMP
 * falling back to the image wildcard.
 */
package vet.inpulse.core.client.apis.datasync

import io.ktor.http.ContentType

enum class SupportedImageExtension {
    PNG, JPG, GIF, BMP;

    val contentType: ContentType
        get() = when (this) {
            PNG -> ContentType.Image.PNG
            JPG -> ContentType.Image.JPEG
            GIF -> ContentType.Image.GIF
            BMP -> ContentType.Image.Any
        }
}
