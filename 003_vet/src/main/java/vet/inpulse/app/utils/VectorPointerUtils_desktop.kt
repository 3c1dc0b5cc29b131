/*
 * Draws an ImageVector into a square bitmap, tinted and rotated, and turns it into an AWT custom
 * cursor for Compose. The painter comes from composition. Sizing, drawing and cursor creation run
 * inside remember and repeat only when a key changes.
 */
package vet.inpulse.app.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

import java.awt.Point
import java.awt.Toolkit

@Composable
fun rememberVectorPointerIcon(
    vector: ImageVector,
    size: Dp,
    iconColor: Color,
    iconRotation: Float
): PointerIcon {
    val density = LocalDensity.current
    val vectorPainter = rememberVectorPainter(vector)

    // Density is a key, so the bitmap is redrawn at the new pixel size when screen density
    // changes.
    return remember(vector, size, density, iconRotation, iconColor) {
        val sizePx = with(density) { size.toPx() }
        // Pixel size is truncated: 23 dp at density 1.5 is 34.5 px, which gives a 34×34 bitmap.
        val imageBitmap = ImageBitmap(sizePx.toInt(), sizePx.toInt())
        val canvas = Canvas(imageBitmap)
        val drawScope = CanvasDrawScope()

        drawScope.draw(
            density,
            LayoutDirection.Ltr,
            canvas,
            Size(sizePx, sizePx)
        ) {
            // Rotation is in degrees around the centre, so angles that are not multiples of 90
            // push the corners outside the bitmap.
            rotate(iconRotation) {
                with(vectorPainter) {
                    draw(
                        size = Size(sizePx, sizePx),
                        colorFilter = ColorFilter.tint(iconColor)
                    )
                }
            }
        }

        val awtImage = imageBitmap.toAwtImage()
        // The hotspot is the image centre, for example (17, 17) for a 34 px bitmap.
        val hotspot = Point(awtImage.width / 2, awtImage.height / 2)
        val awtCursor = Toolkit.getDefaultToolkit().createCustomCursor(
            awtImage,
            hotspot,
            "customCursor"
        )
        PointerIcon(awtCursor)
    }
}
