package vet.inpulse.app.analysis.ecg.utils

/**
 * The modules of the ECG analysis screen, in the order of the top bar and of the F1 to F6
 * shortcuts.
 */
enum class EcgAnalysisModules {
    MINI_HOLTER,
    PARALLEL,
    MORPHOLOGY,
    HRV,
    REPORT,
    PDF,
}
