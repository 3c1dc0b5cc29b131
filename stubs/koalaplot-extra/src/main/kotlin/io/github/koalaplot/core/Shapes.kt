// Stand-in for koalaplot-core's public triangleShape: koalaplot-core 0.9.0 (the newest on Maven
// Central) keeps its own internal, so this draws the same kind of shape for the program's calls.
package io.github.koalaplot.core

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.ui.graphics.Shape

/**
 * An upward-pointing triangle filling its bounds: apex at the top centre, base along the bottom.
 */
val triangleShape: Shape = GenericShape { size, _ ->
    moveTo(size.width / 2f, 0f)
    lineTo(size.width, size.height)
    lineTo(0f, size.height)
    close()
}
