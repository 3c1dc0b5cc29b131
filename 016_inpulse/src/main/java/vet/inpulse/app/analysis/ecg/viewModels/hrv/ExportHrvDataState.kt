package vet.inpulse.app.analysis.ecg.viewModels.hrv

/**
 * Progress of exporting the HRV points to files: nothing asked yet, writing, written, or failed
 * with the [cause] and a [message] naming the file.
 */
sealed interface ExportHrvDataState {
    data object Idle : ExportHrvDataState

    data object Exporting : ExportHrvDataState

    data object Exported : ExportHrvDataState

    /**
     * As a data class, two errors with the same cause and message compare equal.
     */
    data class Error(val cause: Throwable, val message: String) : ExportHrvDataState
}
