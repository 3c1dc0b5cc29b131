/*
 * Turns each notification the NIBP record profile can raise into user-facing text by looking up a
 * localized string in the generated resources. It is a suspend function because Compose's
 * getString loads the resource asynchronously, so callers need a coroutine.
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
 * The when has no else branch, so it compiles only while every notification case is covered, and
 * any new case must be given a message here.
 */
internal suspend fun NibpRecordProfileNotification.getMessage(): String = when (this) {
    NibpRecordProfileNotification.FailedToDeletedNibpRecord ->
        getString(Res.string.failed_to_delete_nibp_record)

    NibpRecordProfileNotification.FailedToLoadNibpRecord ->
        getString(Res.string.failed_to_load_nibp_record)

    NibpRecordProfileNotification.FailedToSaveNibpRecord ->
        getString(Res.string.failed_to_save_nibp_record)

    is NibpRecordProfileNotification.FailedToBuildPdf -> when (this) {
        // Here this is already a FailedToBuildPdf, so only its two cases are listed: NoData gets
        // its own text, while every BuildFailed instance shares the generic PDF failure text.
        NibpRecordProfileNotification.FailedToBuildPdf.NoData ->
            getString(Res.string.failed_to_build_nibp_pdf_no_data)
        is NibpRecordProfileNotification.FailedToBuildPdf.BuildFailed ->
            getString(Res.string.failed_to_build_pdf)
    }

    NibpRecordProfileNotification.SavedSuccessfully ->
        getString(Res.string.nibp_record_saved)

    NibpRecordProfileNotification.DownloadDataError ->
        getString(Res.string.error_occurred_to_download_data)
}
