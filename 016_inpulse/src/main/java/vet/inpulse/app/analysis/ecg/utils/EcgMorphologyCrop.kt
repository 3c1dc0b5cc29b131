package vet.inpulse.app.analysis.ecg.utils

import vet.inpulse.app.shared.views.inp_scrollbar.size
import kotlin.math.floor
import kotlin.math.roundToInt

object EcgMorphologyCrop {
    /**
     * Crops an ECG selection to at most [cropSize] samples. If exactly one R-peak lies inside the
     * selection, the window is placed around it according to [bias]; otherwise the window starts
     * at the selection start.
     *
     * @param selectionRange The selected range of the ECG segment.
     * @param rIndexesRelative A list of relative R-peak indices within the selection range.
     * @param cropSize The maximum length of the cropped segment.
     * @param bias The relative position of the R-peak within the cropped segment (0 to 1).
     * @return The cropped ECG range.
     * @throws IllegalArgumentException If bias is not between 0 and 1.
     */
    fun smartCrop(selectionRange: IntRange, rIndexesRelative: List<Int>, cropSize: Int, bias: Float = 0.4f): IntRange {
        //Make sure bias is between 0 and 1
        require((bias in 0f..1f)) { "bias must be between 0 and 1" }
        //Check size of the selection
        val selectionSize = selectionRange.size
        //If the selection size is not larger than the cropSize, return the selection
        if (selectionSize <= cropSize) {
            return selectionRange
        }
        //If there is only one R-peak in the selection, crop the signal based on the bias
        val rIndexesInRange = rIndexesRelative.filter { it in selectionRange.first..selectionRange.last }
        // The bias window is used only when exactly one R-peak falls inside the selection. With
        // none or several peaks, the crop falls back to the start of the selection.
        if (rIndexesInRange.isNotEmpty() && rIndexesInRange.size <= 1) {
            //Crop the signal based on the R-peak and bias
            val rIndex = rIndexesInRange.first()
            // Example: with cropSize 100, bias 0.4 and rIndex 500, the window is 460..559, which
            // is 100 samples with the peak at offset 40.
            val startIndex = (rIndex - (cropSize * bias).roundToInt()).coerceAtLeast(selectionRange.first)
            // Each side is clamped separately, so near the selection edges the window comes out
            // shorter than cropSize rather than being shifted.
            val endIndex = (rIndex + floor(cropSize * (1 - bias)).toInt() - 1).coerceAtMost(selectionRange.last - 1)
            return startIndex..endIndex
        }
        //Otherwise, crop the signal based on the start of the range
        return selectionRange.first..(selectionRange.last - 1).coerceAtMost(selectionRange.first + cropSize - 1)
    }
}
