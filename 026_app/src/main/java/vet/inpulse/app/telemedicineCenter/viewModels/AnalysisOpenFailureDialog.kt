package vet.inpulse.app.telemedicineCenter.viewModels

/**
 * Dialog state shown when opening an analysis failed.
 *
 * [Shown.hasLocalCache] tells whether locally cached data is available.
 */
sealed interface AnalysisOpenFailureDialog {
    data object Hidden : AnalysisOpenFailureDialog

    /**
     * hasLocalCache lets the dialog offer opening from the local cache instead of only retrying.
     */
    data class Shown(
        val hasLocalCache: Boolean,
    ) : AnalysisOpenFailureDialog
}
