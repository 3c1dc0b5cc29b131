package vet.inpulse.shared.utils

/**
 * An inch is 25.4 mm, so 25.4 mm at 300 dpi is 300 pixels.
 */
internal fun convertMillimeterToPixel(millimeter: Double, dpi: Int) =
    (millimeter / 25.4) * dpi

/**
 * Scales the current size so that it can fit inside the provided [Size]
 */
internal fun Size.fitInside(limitSize: Size): Size {
    // The aspect ratio is kept; width is limited first, then height, so the result fits both
    // limits.
    val ratio = width / height
    var w = width
    var h = height

    if (w > limitSize.width) {
        w = limitSize.width
        h = w / ratio
    }

    if (h > limitSize.height) {
        w = limitSize.height * ratio
        h = w / ratio
    }

    return Size(w, h)
}
