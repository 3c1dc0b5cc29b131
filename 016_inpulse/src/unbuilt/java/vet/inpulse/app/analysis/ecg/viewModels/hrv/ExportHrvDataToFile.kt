/*
 * Writes the view model's HRV points either to one file or to one file per waveform. It opens each
 * written file, then reports success or failure through a notification and exportHrvDataState.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlinx.coroutines.flow.update
import okio.Path
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.shared.utils.getExtension
import vet.inpulse.shared.utils.getNameWithoutExtension

internal suspend fun EcgAnalysisHrvViewModelImpl.exportHrvDataToFile(
    splitWaveformsInMultiplesFiles: Boolean,
    file: Path,
) {
    try {
        val filePaths: List<Path> =
            mutableListOf<Path>().apply {
                if (splitWaveformsInMultiplesFiles) {
                    // Split files go beside the chosen path; a path with no parent is itself used
                    // as the base for resolving.
                    val parent = file.parent ?: file
                    // Waveform index i gives name_i.ext, so report.csv becomes report_0.csv,
                    // report_1.csv and so on; last() is the path just added.
                    hrvData.value.forEachIndexed { index, it ->
                        add(
                            parent.resolve("${file.getNameWithoutExtension()}_${index}.${file.getExtension()}"),
                        )
                        writePointsToFile(it, last())
                    }
                } else {
                    add(file)
                    writePointsToFile(hrvData.value.flatten(), file)
                }
            }

        // Opening starts only after every write has finished, so a failed write leaves no file
        // opened.
        filePaths.forEach {
            openExportedFile(it)
        }
        emitNotification(
            notification = EcgAnalysisViewModelNotifications.HrvDataExported
        )
        exportHrvDataState.update { ExportHrvDataState.Exported }
    } catch (t: Exception) {
        // Exceptions from both writing and opening end up here; the message names the chosen path,
        // not an individual split file.
        val error = "Failed to write HRV data to file: $file"
        logger.e(t) { error }
        emitNotification(
            notification = EcgAnalysisViewModelNotifications.FailedToExportHrvData
        )
        exportHrvDataState.update { ExportHrvDataState.Error(t, error) }
    }
}
