/*
 * Builds file names and target paths for exporting PDFs, reports, JSON, images and folders, with a
 * branch per platform. suggestedFileName assembles a sanitized base name, and the export helpers
 * pass it with an extension to perPlatformSaveFile. On desktop a FileKit dialog runs in
 * pickerScope, and the chosen path reaches the callback later. On Android and iOS no dialog is
 * shown, and the path goes straight into the settings' temp folder.
 */
package vet.inpulse.app.util

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.path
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
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Characters that common file systems reject in names; suggestedFileName replaces each of them
 * with an underscore.
 */
const val FILESYSTEM_INVALID_PRINTABLE_CHARS = "<>:\"/\\|?*"
/**
 * Code points 0 through 32, which includes the space (32), so any space left after the underscore
 * substitutions is dropped rather than replaced.
 */
val FILESYSTEM_INVALID_CONTROL_CHARS = 0..32

/**
 * Names the file report-<id>.pdf inside reportsFolder, so one report id always maps to the same
 * file.
 */
fun generateReportPdfFilePath(reportId: Uuid, reportsFolder: Path): Path {
    return reportsFolder.resolve("report-$reportId.pdf")
}

/**
 * Works out where a file with the given extension should be written and passes that path to
 * onFileSelected. On desktop this happens asynchronously, and not at all if the user cancels.
 */
fun perPlatformSaveFile(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    suggestedName: String,
    fileExtension: String,
    onOpenFilePicker: () -> Unit,
    onCloseFilePicker: () -> Unit,
    onFileSelected: (Path) -> Unit,
) {
    when (NativePlatform.current) {
        is KotlinPlatform.Desktop -> {
            // onOpenFilePicker runs before the launch and onCloseFilePicker after the dialog
            // returns, whether or not a file was chosen, so callers can toggle UI state around the
            // dialog.
            onOpenFilePicker()
            pickerScope.launch {
                // The extension is passed separately, so a name that already ends in it is trimmed
                // first: report.pdf with pdf becomes report, avoiding a doubled extension.
                val exportFile = FileKit.openFileSaver(
                    suggestedName = suggestedName.removeSuffix(".$fileExtension"),
                    extension = fileExtension
                )
                onCloseFilePicker()
                if (exportFile != null) {
                    onFileSelected(exportFile.path.toPath(true))
                }
            }
        }
        is KotlinPlatform.Android, is KotlinPlatform.Ios -> {
            // Mobile targets skip the dialog and both open/close callbacks, so the temp-folder
            // path is delivered synchronously.
            val exportPath = inpulseSettings.tempData.resolve("$suggestedName.$fileExtension")
            onFileSelected(exportPath)
        }
    }
}

/**
 * Returns a base name without extension: refCode if it is not blank, otherwise the record type
 * lowercased with spaces as underscores, then _patient, then _timestamp. For example, type Blood
 * Pressure with no refCode and patient Rex gives blood_pressure_Rex_ followed by the formatted
 * time.
 */
fun suggestedFileName(
    recordTypeAsString: String,
    refCode: String?,
    patientName: String?,
    recordStart: Long?,
    format: DateTimeFormat<DateTimeComponents> = LOCAL_DATE_FORMAT_WITH_UNDERSCORE
) : String {
    val suggestedName = StringBuilder()
        .apply {
            if (refCode.isNullOrBlank()) {
                append(recordTypeAsString.lowercase().replace(" ", "_"))
            } else {
                append(refCode)
            }
            if (!patientName.isNullOrBlank()) {
                val normalizedPatientName = patientName.normalize()
                append("_").append(normalizedPatientName.replace(" ", "_"))
            }

            // Without a record start the current time is used, so repeated calls can yield
            // different names.
            val timestamp = recordStart?.let { Instant.fromEpochMilliseconds(it) } ?: Clock.System.now()
            val formattedTimestamp = timestamp.format(format)

            append("_$formattedTimestamp")
        }
        .toString().map { char ->
            // Replace dangerous characters to allow most OS to accept them
            when {
                char in FILESYSTEM_INVALID_PRINTABLE_CHARS -> '_'
                // The printable check runs first, then control characters and spaces are removed
                // outright; a refCode of A 1:B becomes A1_B.
                char.code in FILESYSTEM_INVALID_CONTROL_CHARS -> null
                else -> char
            }
        }.filterNotNull().joinToString("")

    return suggestedName.normalize()
}

fun perPlatformExportPdf(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    recordString: String,
    refCode: String?,
    patientName: String?,
    recordStart: Long?,
    onOpenFilePicker: () -> Unit,
    onCloseFilePicker: () -> Unit,
    onExportPdf: (Path) -> Unit
) {
    // Takes the same naming path as perPlatformExportJson; only the extension passed on differs.
    val suggestedName = suggestedFileName(
        recordString,
        refCode,
        patientName,
        recordStart
    )
    perPlatformSaveFile(
        inpulseSettings,
        pickerScope,
        suggestedName,
        "pdf",
        onOpenFilePicker,
        onCloseFilePicker,
        onExportPdf,
    )
}

fun perPlatformExportReport(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    fileUrl: String,
    recordString: String,
    onExportReport: (String, Path) -> Unit
) {
    // Only the record type and the current time feed this name, because refCode, patient and start
    // time are passed as null.
    val suggestedName = suggestedFileName(
        recordString,
        null,
        null,
        null
    )
    when (NativePlatform.current) {
        is KotlinPlatform.Desktop -> {
            // No open/close callbacks are invoked in this flow, and a cancelled dialog calls
            // nothing.
            pickerScope.launch {
                val exportFile = FileKit.openFileSaver(
                    suggestedName = recordString,
                    extension = "pdf"
                )

                if (exportFile != null) {
                    // fileUrl is handed back unchanged together with the chosen target path.
                    onExportReport(fileUrl, exportFile.path.toPath(true))
                }
            }
        }
        is KotlinPlatform.Android, is KotlinPlatform.Ios -> {
            // Store PDF in the temp folder before sharing
            val pdfPath = inpulseSettings.tempData.resolve("$suggestedName.pdf")

            onExportReport(fileUrl, pdfPath)
        }
    }
}

fun perPlatformExportJson(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    recordString: String,
    refCode: String?,
    patientName: String?,
    recordStart: Long?,
    onOpenFilePicker: () -> Unit,
    onCloseFilePicker: () -> Unit,
    onExportJson: (Path) -> Unit
) {
    val suggestedName = suggestedFileName(
        recordString,
        refCode,
        patientName,
        recordStart
    )
    perPlatformSaveFile(
        inpulseSettings,
        pickerScope,
        suggestedName,
        "json",
        onOpenFilePicker,
        onCloseFilePicker,
        onExportJson,
    )
}

fun perPlatformSelectFolder(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    onOpenFilePicker: () -> Unit,
    onCloseFilePicker: () -> Unit,
    onFolderSelected: (Path) -> Unit
) {
    when (NativePlatform.current) {
        is KotlinPlatform.Desktop -> {
            onOpenFilePicker()
            pickerScope.launch {
                // The open/close callbacks bracket the directory dialog as they do in
                // perPlatformSaveFile, and a cancelled dialog skips onFolderSelected.
                val folder = FileKit.openDirectoryPicker()
                onCloseFilePicker()

                if (folder != null) {
                    onFolderSelected(folder.path.toPath(true))
                }
            }
        }
        is KotlinPlatform.Android, is KotlinPlatform.Ios -> {
            /**
             * On these platforms, we can't pick a folder.
             *
             * The app's temp folder is used instead.
             */
            onFolderSelected(inpulseSettings.tempData)
        }
    }
}

fun perPlatformExportImage(
    inpulseSettings: InpulseSettings,
    pickerScope: CoroutineScope,
    suggestedName: String,
    onOpenFilePicker: () -> Unit,
    onCloseFilePicker: () -> Unit,
    onExportImage: (Path) -> Unit,
    fileExtension: String = "png"
) {
    // Images reuse the generic save flow, with png as the extension unless the caller gives
    // another.
    perPlatformSaveFile(
        inpulseSettings,
        pickerScope,
        suggestedName,
        fileExtension,
        onOpenFilePicker,
        onCloseFilePicker,
        onExportImage,
    )
}
