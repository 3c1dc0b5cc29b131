package vet.inpulse.app.shared.views

import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints

/**
 * A slider that runs bottom to top: a regular slider measured with the width and height swapped and
 * drawn turned a quarter turn, so the lowest value sits at the bottom.
 */
@Composable
fun VerticalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
) {
    Slider(
        value = value,
        onValueChange = onValueChange,
        valueRange = valueRange,
        modifier = modifier
            .graphicsLayer {
                // The 270-degree turn about the top-left corner puts the slider's start end at the
                // bottom.
                rotationZ = 270f
                transformOrigin = TransformOrigin(0f, 0f)
            }
            .layout { measurable, constraints ->
                // The slider is measured lying down, so the available height becomes its length.
                val placeable = measurable.measure(
                    Constraints(
                        minWidth = constraints.minHeight,
                        maxWidth = constraints.maxHeight,
                        minHeight = constraints.minWidth,
                        maxHeight = constraints.maxWidth,
                    )
                )
                // Reports the swapped size to the parent. A slider measured 300 wide and 48 tall
                // takes 48 wide and 300 tall.
                layout(placeable.height, placeable.width) {
                    // This offset and the top-left rotation origin go together; changing one
                    // without the other moves the slider out of its bounds.
                    placeable.place(-placeable.width, 0)
                }
            },
    )
}
