package vet.inpulse.app.analysis.ecg.views.parallel

/**
 * Parallel tool used in the parallel view
 */
enum class ParallelTool {
    /**
     * Adding or reordering entries changes ordinal values and any exhaustive when over this enum.
     */
    RULER,
    MORPHOLOGY_SELECTION,
    ARRHYTHMIA_RULER,
    SCREENSHOT_SELECTION
}
