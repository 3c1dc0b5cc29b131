/*
 * Lists the choices for exporting HRV data, each pairing a label string resource with a split flag
 * that is true only for one file per trace.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.hrv_export_one_file_per_trace
import zalnenex.app.generated.resources.hrv_export_single_file
import org.jetbrains.compose.resources.StringResource

enum class HrvExportMode(val labelRes: StringResource, val split: Boolean) {
    ONE_FILE_PER_TRACE(Res.string.hrv_export_one_file_per_trace, true),
    SINGLE_FILE(Res.string.hrv_export_single_file, false),
}
