/*
 * Turns each anesthetic record notification into the localized text shown to the user by loading
 * the matching string resource. The JvmName annotation sets the JVM facade class name to
 * AnestheticRecordProfileScreenKt, so Java callers see this extension under that name and not the
 * default one derived from the file name.
 */
@file:JvmName("AnestheticRecordProfileScreenKt")

package vet.inpulse.app.registration.screens.records.anesthetic

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.anesthetic_record_saved
import zalnenex.app.generated.resources.download_success
import zalnenex.app.generated.resources.error_occurred_to_download_data
import zalnenex.app.generated.resources.failed_to_build_anesthetic_pdf_no_data
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_delete_anesthetic_record
import zalnenex.app.generated.resources.failed_to_load_anesthetic_record
import zalnenex.app.generated.resources.failed_to_load_patient
import zalnenex.app.generated.resources.failed_to_load_veterinarian
import zalnenex.app.generated.resources.failed_to_save_anesthetic_record
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordNotification

/**
 * This is suspend because getString loads the string for the current locale asynchronously, so it
 * must be called from a coroutine, for example just before a snackbar is shown.
 */
internal suspend fun AnestheticRecordNotification.getMessage(): String {
    return when (this) {
        // The when has no else branch, so every notification case has to be listed and a new case
        // will not compile until it gets a branch here.
        AnestheticRecordNotification.FailedToDeleteRecord -> getString(Res.string.failed_to_delete_anesthetic_record)
        AnestheticRecordNotification.FailedToSaveRecord -> getString(Res.string.failed_to_save_anesthetic_record)
        AnestheticRecordNotification.FailedToLoadPatient -> getString(Res.string.failed_to_load_patient)
        AnestheticRecordNotification.FailedToLoadRecord -> getString(Res.string.failed_to_load_anesthetic_record)
        AnestheticRecordNotification.FailedToLoadVeterinarian -> getString(Res.string.failed_to_load_veterinarian)
        AnestheticRecordNotification.RecordSaved -> getString(Res.string.anesthetic_record_saved)
        AnestheticRecordNotification.DownloadDataError -> getString(Res.string.error_occurred_to_download_data)
        AnestheticRecordNotification.DownloadSuccess -> getString(Res.string.download_success)

        is AnestheticRecordNotification.FailedToBuildPdf.BuildFailed ->
            getString(Res.string.failed_to_build_pdf)

        // BuildFailed is matched by type, so any instance fits, and it shows the generic PDF
        // failure text without using its contents; NoData gets its own text.
        AnestheticRecordNotification.FailedToBuildPdf.NoData ->
            getString(Res.string.failed_to_build_anesthetic_pdf_no_data)
    }
}
