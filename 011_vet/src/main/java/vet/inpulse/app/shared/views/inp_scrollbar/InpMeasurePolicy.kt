/*
 * Measure policies that size and place a scrollbar thumb in its track, horizontally or vertically.
 * Each passes the max constraint to setContainerSize, then calls inpThumbPixelRange. It measures
 * the first child to exactly that range's length by the scroll thickness, and places it at the
 * range's start.
 */
package vet.inpulse.app.shared.views.inp_scrollbar

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

/**
 * Counts an inclusive range, so 40..99 gives 60 and an empty range such as 5..4 gives 0.
 */
internal val IntRange.size: Int get() = last + 1 - first

internal fun inpHorizontalMeasurePolicy(
   sliderAdapter: InpSliderAdapter,
   setContainerSize: (Int) -> Unit,
   scrollThickness: Int,
): MeasurePolicy = object : MeasurePolicy {
   override fun MeasureScope.measure(
      measurables: List<Measurable>,
      constraints: Constraints,
   ): MeasureResult {
      setContainerSize(constraints.maxWidth)
      val range = inpThumbPixelRange(sliderAdapter)
      val placeable = measurables.first()
         .measure(Constraints.fixed(range.size, constraints.constrainHeight(scrollThickness)))
      // The layout spans the full max width, so with range 40..99 the 60 px thumb sits 40 px in.
      return layout(constraints.maxWidth, placeable.height) {
         placeable.place(range.first, 0)
      }
   }
}

internal fun inpVerticalMeasurePolicy(
   sliderAdapter: InpSliderAdapter,
   setContainerSize: (Int) -> Unit,
   scrollThickness: Int,
): MeasurePolicy =
   object : MeasurePolicy {
      override fun MeasureScope.measure(
         measurables: List<Measurable>,
         constraints: Constraints,
      ): MeasureResult {
         setContainerSize(constraints.maxHeight)
         val range = inpThumbPixelRange(sliderAdapter)
         val placeable = measurables.first()
            .measure(Constraints.fixed(constraints.constrainWidth(scrollThickness), range.size))
         return layout(placeable.width, constraints.maxHeight) {
            placeable.place(0, range.first)
         }
      }
   }
