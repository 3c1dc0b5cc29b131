package vet.inpulse.app.util

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.path
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DateTimeFormat
import okio.Path
import okio.Path.Companion.toPath
import vet.inpulse.app.InpulseSettings
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.utils.normalize

const val FILESYSTEM_INVALID_PRINTABLE_CHARS = "<>:\"/\\|?*"
val FILESYSTEM_INVALID_CONTROL_CHARS = 0..32

/**
 * Generate a file path for a report PDF.
 *
 * @param reportId The ID of the report.
 * @param reportsFolder The folder where the report PDFs are stored.
 * @return The generated file path.
 */
fun generateReportPdfFilePath(
    reportId: Uuid,
    reportsFolder: Path
): Path {
    return reportsFolder.resolve("report-$reportId.pdf")
}

/**
 * Generates a suggested name for a PDF file based on the provided parameters.
 *
 * @param recordTypeAsString The type of the record as a string.
 * @param refCode The reference code. If it is not null or blank, it will be used instead of recordTypeAsString.
 * @param patientName The name of the patient, appended when not null or blank.
 * @param recordStart The start time of the record in milliseconds, or null to use the current time.
 * @param format The format used for the record time.
 *
 * @return The suggested name for the PDF file.
 */
fun suggestedPdfName(
    recordTypeAsString: String,
    refCode: String?,
    patientName: String?,
    recordStart: Long?,
    format: DateTimeFormat<DateTimeComponents> = LOCAL_DATE_FORMAT_WITH_UNDERSCORE
): String {
    val suggestedName = buildString {
        // Record type or title
        if (!refCode.isNullOrBlank()) {
            append(refCode)
        } else {
            // Only the record type is lowercased and has spaces swapped. A non-blank refCode is
            // appended as-is and depends on the filter below. For example, "Blood Test" becomes
            // "blood_test".
            append(recordTypeAsString.lowercase().replace(" ", "_"))
        }
        // Patient name
        if (!patientName.isNullOrBlank()) {
            append("_")
            append(patientName.normalize().replace(" ", "_"))
        }
        // Record time
        // Since only file has to be generated, we can use the current time
        val recordStartTime = recordStart?.let { Instant.fromEpochMilliseconds(it) } ?: Clock.System.now()
        // Format the recordStart
        val formattedTime = recordStartTime.format(format)
        append("_$formattedTime")
        // Add .pdf extension
        append(".pdf")
    }.toCharArray().mapNotNull {
        // Replace invalid printable characters with underscores and remove invalid control characters
        // to ensure a safe file name
        when {
            // Each reserved printable character becomes '_'. The name keeps its length, and parts
            // stay separated after the patient-name spaces are replaced.
            it in FILESYSTEM_INVALID_PRINTABLE_CHARS -> '_'
            // Codes 0 through 32 are dropped, not replaced. The range includes 32, so any space
            // left after the underscore replacements, for example from refCode or the formatted
            // time, disappears.
            it.code in FILESYSTEM_INVALID_CONTROL_CHARS -> null
            else -> it
        }
    }
    // Normalizing runs a second time on the joined name, after the character filter. So nothing
    // the first pass appended, such as the formatted time, skips the final normalization.
    return suggestedName.joinToString("").normalize()
}

/**
 * Export a PDF file to a user-selected location.
 * For desktop, it opens a file save dialog and saves the PDF to the selected location.
 * For mobile, it saves the PDF to a temporary directory with a user-friendly name.
 *
 * @param inpulseSettings The settings for the Inpulse application.
 * @param pickerScope The coroutine scope for launching the file picker.
 * @param recordString The type of the record as a string.
 * @param refCode The reference code. If it is not null or blank, it will be used instead of recordString.
 * @param patientName The name of the patient.
 * @param recordStart The start time of the record in milliseconds, or null.
 * @param onOpenFilePicker Callback to open the file picker.
 * @param onCloseFilePicker Callback to close the file picker.
 * @param onExportPdf Callback to export the PDF to the selected path.
 */
fun perPlatformExportPdf(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    recordString: String,
    refCode: String?,
    patientName: String?,
    recordStart: Long?,
    onOpenFilePicker: () -> Unit,
    onCloseFilePicker: () -> Unit,
    onExportPdf: (Path) -> Unit,
) {
    val suggestedName = suggestedPdfName(
        recordTypeAsString = recordString,
        refCode = refCode,
        patientName = patientName,
        recordStart = recordStart
    )
    when (NativePlatform.current) {
        is KotlinPlatform.Desktop -> {
            onOpenFilePicker()
            // The dialog suspends, so it runs in pickerScope. This function returns before the
            // user chooses, and onExportPdf is invoked later, if at all.
            pickerScope.launch {
                val exportFile = FileKit.openFileSaver(
                    suggestedName = suggestedName.removeSuffix(".pdf"),
                    extension = "pdf"
                )
                // This runs whether or not the user picked a file. It keeps the open/close
                // callbacks paired even when the dialog is cancelled.
                onCloseFilePicker()
                // A null result means the dialog was dismissed, so no export callback fires.
                if (exportFile != null) {
                    // normalize = true collapses "." and ".." segments in the chosen path before
                    // it reaches the export callback.
                    val pdfPath = exportFile.path.toPath(normalize = true)
                    onExportPdf(pdfPath)
                }
            }
        }
        KotlinPlatform.Android, KotlinPlatform.Ios -> {
            // Mobile
            val path = inpulseSettings.tempData.resolve(suggestedName)
            onExportPdf(path)
        }
    }
}

/**
 * Export a report to a user-selected location.
 * For desktop, it opens a file save dialog and saves the report to the selected location.
 * For mobile, it saves the report to a temporary directory with a user-friendly name.
 *
 * @param inpulseSettings The settings for the Inpulse application.
 * @param pickerScope The coroutine scope for launching the file picker.
 * @param fileUrl The URL of the report file.
 * @param recordString The type of the record as a string.
 * @param onExportReport Callback to export the report to the selected path.
 */
fun perPlatformExportReport(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    fileUrl: String,
    recordString: String,
    onExportReport: (String, Path) -> Unit,
) {
    // The name is built only from the record type and the current time, with no refCode or
    // patient. The name for the mobile path varies with each call.
    val suggestedName = suggestedPdfName(
        recordTypeAsString = recordString,
        refCode = null,
        patientName = null,
        recordStart = null
    )
    when (NativePlatform.current) {
        is KotlinPlatform.Desktop -> {
            // Unlike the PDF and image exports, no open/close picker callbacks surround this
            // dialog.
            pickerScope.launch {
                val exportFile = FileKit.openFileSaver(
                    suggestedName = recordString.removeSuffix(".pdf"),
                    extension = "pdf"
                )
                if (exportFile != null) {
                    val pdfPath = exportFile.path.toPath(normalize = true)
                    onExportReport(fileUrl, pdfPath)
                }
            }
        }
        KotlinPlatform.Android, KotlinPlatform.Ios -> {
            // Mobile
            val path = inpulseSettings.tempData.resolve(suggestedName)
            onExportReport(fileUrl, path)
        }
    }
}


/**
 * Export an image to a user-selected location.
 * For desktop, it opens a file save dialog and saves the image to the selected location.
 * For mobile, it saves the image to a temporary directory with a user-friendly name.
 *
 * @param inpulseSettings The settings for the Inpulse application.
 * @param pickerScope The coroutine scope for launching the file picker.
 * @param suggestedName The suggested name for the image file.
 * @param onExportImage Callback to export the image to the selected path.
 */
fun perPlatformExportImage(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    suggestedName: String,
    onOpenFilePicker: () -> Unit,
    onCloseFilePicker: () -> Unit,
    onExportImage: (Path) -> Unit,
    fileExtension: String = "png",
) {

    when (NativePlatform.current) {
        is KotlinPlatform.Desktop -> {
            onOpenFilePicker()
            pickerScope.launch {
                val exportFile = FileKit.openFileSaver(
                    suggestedName = suggestedName,
                    extension = fileExtension
                )
                onCloseFilePicker()
                if (exportFile != null) {
                    val path = exportFile.path.toPath(normalize = true)
                    onExportImage(path)
                }
            }
        }
        KotlinPlatform.Android, KotlinPlatform.Ios -> {
            // Mobile
            val path = inpulseSettings.tempData.resolve("$suggestedName.$fileExtension")
            onExportImage(path)
        }
    }
}
