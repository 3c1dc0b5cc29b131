/*
 * Builds PDF file names and paths for reports, then routes PDF and image exports per platform. On
 * Android and iOS the file goes straight into the app's temporary data folder. On desktop a save
 * dialog runs in a coroutine, wrapped by the open and close callbacks. suggestedPdfName makes a
 * readable name from the reference code or record type, the patient name and a date, then strips
 * characters that file systems reject.
 */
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

/**
 * Characters not allowed in file names on common file systems.
 */
const val FILESYSTEM_INVALID_PRINTABLE_CHARS = "<>:\"/\\|?*"
/**
 * The range includes 32, the space character, so any space still left in the name is removed
 * rather than replaced.
 */
val FILESYSTEM_INVALID_CONTROL_CHARS = IntRange(0, 32)

/**
 * Generate the correct portable document format file path for a specific report.
 * [reportId] The unique identifier of the report.
 * [reportsFolder] Target reports folder [Path]
 */
internal fun generateReportPdfFilePath(reportId: Uuid, reportsFolder: Path): Path {
    return reportsFolder / "report-$reportId.pdf"
}

/**
 * A blank reference code falls back to the record type; for example, type "Heart Rate" with
 * patient "Rex" gives "heart_rate_Rex_" followed by the formatted date and ".pdf".
 */
internal fun suggestedPdfName(
    recordTypeAsString: String,
    refCode: String? = null,
    patientName: String? = null,
    recordStart: Long? = null,
    format: DateTimeFormat<DateTimeComponents> = LOCAL_DATE_FORMAT_WITH_UNDERSCORE,
): String {
    val sb = StringBuilder()
    if (!refCode.isNullOrBlank()) {
        sb.append(refCode)
    } else {
        val modeName = recordTypeAsString.lowercase().replace(" ", "_")
        sb.append(modeName)
    }
    if (!patientName.isNullOrBlank()) {
        sb.append("_")
        sb.append(patientName.normalize().replace(" ", "_"))
    }

    // Without a record start time, the current time supplies the date.
    val fileDate =
        (recordStart?.let { Instant.fromEpochMilliseconds(it) } ?: Clock.System.now()).format(format)

    sb.append("_" + fileDate)
    sb.append(".pdf")
    // Sanitizing runs on the whole assembled name, so forbidden characters in refCode or the
    // patient name also become '_', and control characters are dropped.
    return sb.toString()
        .mapNotNull { c ->
            if (c in FILESYSTEM_INVALID_PRINTABLE_CHARS) {
                '_'
            } else if (c.code in FILESYSTEM_INVALID_CONTROL_CHARS) {
                null // remove control characters
            } else {
                c
            }
        }
        .joinToString("")
        .normalize()
}

internal inline fun perPlatformExportPdf(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    recordString: String,
    refCode: String?,
    patientName: String?,
    recordStart: Long?,
    crossinline onOpenFilePicker: () -> Unit,
    crossinline onCloseFilePicker: () -> Unit,
    crossinline onExportPdf: (Path) -> Unit,
) {
    val suggestedName = suggestedPdfName(recordString, refCode, patientName, recordStart)
    // Mobile platforms skip any picker and hand the temporary path straight to the export
    // callback.
    when (NativePlatform.current) {
        KotlinPlatform.Android,
        KotlinPlatform.Ios,
        -> {
            val path = inpulseSettings.tempData.resolve(suggestedName)
            onExportPdf(path)
        }

        is KotlinPlatform.Desktop -> {
            onOpenFilePicker()
            // onCloseFilePicker runs once the dialog returns, whether or not a file was chosen; a
            // cancelled dialog yields null and no export happens.
            pickerScope.launch {
                // The extension is passed separately, so ".pdf" is stripped to avoid a doubled
                // suffix.
                val pdfFile = FileKit.openFileSaver(suggestedName.removeSuffix(".pdf"), "pdf")
                onCloseFilePicker()
                pdfFile
                    ?.let { it.path.toPath(normalize = true) }
                    ?.let { pdfPath -> onExportPdf(pdfPath) }
            }
        }
    }
}

internal inline fun perPlatformExportImage(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    suggestedName: String,
    crossinline onOpenFilePicker: () -> Unit,
    crossinline onCloseFilePicker: () -> Unit,
    crossinline onExportImage: (Path) -> Unit,
    fileExtension: String = "png",
) {
    when (NativePlatform.current) {
        KotlinPlatform.Android,
        KotlinPlatform.Ios,
        -> {
            // Unlike the PDF variant, suggestedName arrives without an extension, and
            // fileExtension is appended here.
            val path = inpulseSettings.tempData.resolve(suggestedName + ".$fileExtension")
            onExportImage(path)
        }

        is KotlinPlatform.Desktop -> {
            onOpenFilePicker()
            pickerScope.launch {
                val imageFile = FileKit.openFileSaver(suggestedName, fileExtension)
                onCloseFilePicker()
                imageFile
                    ?.let { it.path.toPath(normalize = true) }
                    ?.let { imagePath -> onExportImage(imagePath) }
            }
        }
    }
}
