/*
 * Turns each NIBP record profile notification into a localized message taken from Compose
 * Multiplatform string resources. The lookup is a suspend extension because getString loads
 * resources asynchronously, so callers must run it from a coroutine.
 */
package vet.inpulse.app.registration.screens.records.nibp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_occurred_to_download_data
import zalnenex.app.generated.resources.failed_to_build_nibp_pdf_no_data
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_delete_nibp_record
import zalnenex.app.generated.resources.failed_to_load_nibp_record
import zalnenex.app.generated.resources.failed_to_save_nibp_record
import zalnenex.app.generated.resources.nibp_record_saved
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileNotification

/**
 * The when has no else branch, so it must cover every notification case; adding a new case stops
 * compilation until it is given a message.
 */
private suspend fun NibpRecordProfileNotification.getMessage(): String = when (this) {
    NibpRecordProfileNotification.FailedToDeletedNibpRecord -> getString(Res.string.failed_to_delete_nibp_record)
    NibpRecordProfileNotification.FailedToLoadNibpRecord -> getString(Res.string.failed_to_load_nibp_record)
    NibpRecordProfileNotification.FailedToSaveNibpRecord -> getString(Res.string.failed_to_save_nibp_record)
    is NibpRecordProfileNotification.FailedToBuildPdf -> when (this) {
        // FailedToBuildPdf has subcases: NoData gets its own text, while every BuildFailed,
        // whatever it carries, shares the generic PDF failure message.
        NibpRecordProfileNotification.FailedToBuildPdf.NoData -> getString(Res.string.failed_to_build_nibp_pdf_no_data)
        is NibpRecordProfileNotification.FailedToBuildPdf.BuildFailed -> getString(Res.string.failed_to_build_pdf)
    }
    NibpRecordProfileNotification.SavedSuccessfully -> getString(Res.string.nibp_record_saved)
    NibpRecordProfileNotification.DownloadDataError -> getString(Res.string.error_occurred_to_download_data)
}
