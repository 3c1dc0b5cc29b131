/*
 * Defines a 24 dp oscillometry icon as an extension on Icons.Filled. It is built the first time it
 * is read and kept in a private top-level field, so later reads return the same ImageVector.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

public val Icons.Filled.Oscillometry: ImageVector
    get() {
        // Once the vector has been built, return the stored one, so the builder below runs only on
        // the first read.
        if (_oscillometry != null) {
            return _oscillometry!!
        }
        _oscillometry = Builder(
            name = "Filled.Oscillometry", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
            viewportWidth = 24.0f, viewportHeight = 24.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Bevel,
                strokeLineMiter = 1.0f,
                pathFillType = DefaultFillType
            ) {
                // Polyline sampling a sine wave across the viewport
                moveTo(0.0f, 0.0f)
                // Seven points step x by 24/7 until it reaches 24, and y = 12 - 10·sin(3kπ/2)
                // gives 12, 22, 12, 2, 12, 22, 12 for k = 0..6. After the start at the top-left
                // corner, this makes a zigzag about the horizontal midline.
                repeat(7) {
                    lineTo(
                        x = 0.0f + (it + 1) * (24 / 7.0f),
                        y = 12.0f - 10.0f * sin((it * 3) * PI.toFloat() / 2),
                    )
                }
            }
        }.build()
        return _oscillometry!!
    }

private var _oscillometry: ImageVector? = null
