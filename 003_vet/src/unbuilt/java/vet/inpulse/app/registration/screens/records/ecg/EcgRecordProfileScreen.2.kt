/*
 * Provides one-line accessors that unwrap Compose State and MutableState holders for the ECG
 * record profile screen. Each holder is passed in as a parameter rather than kept as a field, so
 * the class holds no state of its own. Read-only values such as the selected people, the report
 * lists and the progress maps arrive as State and are only read. Dialog flags, pending ids, the
 * chat URL, the web view flag and the species selection target arrive as MutableState, and each
 * has a matching write. Every read returns the holder's value unchanged, nulls included, and every
 * write assigns it directly, so recomposition comes from the Compose snapshot system rather than
 * from code here.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.StringResource
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgReportRequestValidationState
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.utils.PdfExportState
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.Veterinarian

// Accessors that read and write the Compose state delegates used by the
// ECG record profile screen's content.
class EcgRecordProfileScreen : RecordProfileScreen {

    /**
     * Returns the window list or null as held, with no empty-list default, so callers must handle
     * null themselves.
     */
    private fun readWindows(windows: State<List<WindowRef>?>): List<WindowRef>? = windows.value

    private fun readRefCode(refCode: State<String?>): String? = refCode.value

    private fun readRecordStartDate(recordStartDate: State<Long?>): Long? = recordStartDate.value

    private fun readComments(comments: State<String?>): String? = comments.value

    private fun readDrugs(drugs: State<String?>): String? = drugs.value

    private fun readPatientName(patientName: State<String?>): String? = patientName.value

    private fun readResponsibleName(responsibleName: State<String?>): String? = responsibleName.value

    private fun readRequesterName(requesterName: State<String?>): String? = requesterName.value

    private fun readEstablishmentName(establishmentName: State<String?>): String? = establishmentName.value

    /**
     * The selected patient object comes from a different holder than the String read by
     * readPatientName, so the two values are not tied together here.
     */
    private fun readSelectedPatient(selectedPatient: State<PatientItem?>): PatientItem? = selectedPatient.value

    private fun readSelectedResponsible(selectedResponsible: State<Veterinarian?>): Veterinarian? = selectedResponsible.value

    private fun readSelectedRequester(selectedRequester: State<Veterinarian?>): Veterinarian? = selectedRequester.value

    private fun readSelectedEstablishment(selectedEstablishment: State<Establishment?>): Establishment? = selectedEstablishment.value

    /**
     * Remote and local reports come from two separate states with different element types,
     * TelemedicineReportRequest and EcgReportItem, so any combined list has to be built by the
     * caller.
     */
    private fun readRemoteReports(remoteReports: State<List<TelemedicineReportRequest>?>): List<TelemedicineReportRequest>? = remoteReports.value

    private fun readLocalReports(localReports: State<List<EcgReportItem>?>): List<EcgReportItem>? = localReports.value

    /**
     * Boolean holders are non-nullable, so this read and the other Boolean reads always yield true
     * or false, with no null case.
     */
    private fun readLoading(loading: State<Boolean>): Boolean = loading.value

    private fun readCanStartAnalysis(canStartAnalysis: State<Boolean>): Boolean = canStartAnalysis.value

    /**
     * Returns the whole map keyed by report Uuid, or null. A report with no entry also yields null
     * on lookup, so the caller must tell a missing entry apart from a null map.
     */
    private fun readReportsPdfStates(
        reportsPdfStates: State<Map<Uuid, EcgReportPdfState>?>
    ): Map<Uuid, EcgReportPdfState>? = reportsPdfStates.value

    private fun readDownloadsProgresses(
        downloadsProgresses: State<Map<Uuid, SyncDownloadProgress>?>
    ): Map<Uuid, SyncDownloadProgress>? = downloadsProgresses.value

    private fun readIsDownloadable(isDownloadable: State<Boolean>): Boolean = isDownloadable.value

    private fun readHasUnreadMessages(hasUnreadMessages: State<Boolean>): Boolean = hasUnreadMessages.value

    private fun readCancelingRemoteReportRequest(
        cancelingRemoteReportRequest: State<Boolean>
    ): Boolean = cancelingRemoteReportRequest.value

    /**
     * Returns the request validation state as is, possibly null; no validation is run here.
     */
    private fun readRequestReportValidation(
        requestReportValidation: State<EcgReportRequestValidationState?>
    ): EcgReportRequestValidationState? = requestReportValidation.value

    private fun readSelectedRecordStart(selectedRecordStart: State<Long?>): Long? = selectedRecordStart.value

    private fun readIsPersisted(isPersisted: State<Boolean>): Boolean = isPersisted.value

    private fun readHasChanges(hasChanges: State<Boolean>): Boolean = hasChanges.value

    private fun readCanAcquire(canAcquire: State<Boolean>): Boolean = canAcquire.value

    private fun readHasData(hasData: State<Boolean>): Boolean = hasData.value

    private fun readSyncError(syncError: State<String?>): String? = syncError.value

    private fun readIsInAcquisition(isInAcquisition: State<Boolean>): Boolean = isInAcquisition.value

    /**
     * This is kept apart from readReportsPdfStates. Both maps are keyed by Uuid, but this one
     * holds PdfExportState values and the other holds EcgReportPdfState.
     */
    private fun readPdfExportState(
        pdfExportState: State<Map<Uuid, PdfExportState>?>
    ): Map<Uuid, PdfExportState>? = pdfExportState.value

    /**
     * This read is paired with writeIsSelectingPdfPath below. Both act on the same MutableState
     * passed in, so a write is seen by the next read of that holder.
     */
    private fun readIsSelectingPdfPath(isSelectingPdfPath: MutableState<Boolean>): Boolean = isSelectingPdfPath.value

    /**
     * Assigning the value of a MutableState makes composables that read it eligible for
     * recomposition, which is how UI updates follow this write.
     */
    private fun writeIsSelectingPdfPath(isSelectingPdfPath: MutableState<Boolean>, value: Boolean) {
        isSelectingPdfPath.value = value
    }

    private fun readKnownSpecies(knownSpecies: State<KnownSpecies?>): KnownSpecies? = knownSpecies.value

    private fun readIsDownloadingRecordData(isDownloadingRecordData: State<Boolean>): Boolean = isDownloadingRecordData.value

    private fun readTitle(title: State<StringResource?>): StringResource? = title.value

    /**
     * Unlike the other reads, this takes a LottieCompositionResult rather than a State. It returns
     * a nullable LottieComposition that the caller must check before use.
     */
    private fun readRecordingLottieData(recordingLottieData: LottieCompositionResult): LottieComposition? = recordingLottieData.value

    /**
     * The chat URL and the open-web-view flag live in separate holders, and nothing here links
     * them, so setting one leaves the other unchanged.
     */
    private fun readChatUrl(chatUrl: MutableState<String?>): String? = chatUrl.value

    private fun writeChatUrl(chatUrl: MutableState<String?>, value: String?) {
        chatUrl.value = value
    }

    private fun readOpenWebView(openWebView: MutableState<Boolean>): Boolean = openWebView.value

    private fun writeOpenWebView(openWebView: MutableState<Boolean>, value: Boolean) {
        openWebView.value = value
    }

    private fun readSelectingKnownSpeciesFor(
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>
    ): SelectKnownSpeciesFor? = selectingKnownSpeciesFor.value

    /**
     * The write accepts null, so this one method both sets the species selection target and clears
     * it.
     */
    private fun writeSelectingKnownSpeciesFor(
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
        value: SelectKnownSpeciesFor?
    ) {
        selectingKnownSpeciesFor.value = value
    }

    /**
     * Holds a Uuid or null in a holder separate from the confirmLocalReportDeleteDialog flag, so
     * the caller must keep the id and the flag consistent.
     */
    private fun readLocalReportIdToDelete(localReportIdToDelete: MutableState<Uuid?>): Uuid? = localReportIdToDelete.value

    private fun writeLocalReportIdToDelete(localReportIdToDelete: MutableState<Uuid?>, value: Uuid?) {
        localReportIdToDelete.value = value
    }

    /**
     * Like the local delete id, this Uuid or null is stored without any check against the remote
     * report lists.
     */
    private fun readRemoteReportRequestIdToCancel(
        remoteReportRequestIdToCancel: MutableState<Uuid?>
    ): Uuid? = remoteReportRequestIdToCancel.value

    private fun writeRemoteReportRequestIdToCancel(
        remoteReportRequestIdToCancel: MutableState<Uuid?>,
        value: Uuid?
    ) {
        remoteReportRequestIdToCancel.value = value
    }

    /**
     * Each confirm dialog here is a plain Boolean holder, changed only through its paired write
     * method.
     */
    private fun readConfirmExamDeleteDialog(confirmExamDeleteDialog: MutableState<Boolean>): Boolean = confirmExamDeleteDialog.value

    private fun writeConfirmExamDeleteDialog(confirmExamDeleteDialog: MutableState<Boolean>, value: Boolean) {
        confirmExamDeleteDialog.value = value
    }

    private fun readConfirmLocalReportDeleteDialog(
        confirmLocalReportDeleteDialog: MutableState<Boolean>
    ): Boolean = confirmLocalReportDeleteDialog.value

    private fun writeConfirmLocalReportDeleteDialog(
        confirmLocalReportDeleteDialog: MutableState<Boolean>,
        value: Boolean
    ) {
        confirmLocalReportDeleteDialog.value = value
    }

    private fun readConfirmDiscardChangesDialog(confirmDiscardChangesDialog: MutableState<Boolean>): Boolean = confirmDiscardChangesDialog.value

    private fun writeConfirmDiscardChangesDialog(confirmDiscardChangesDialog: MutableState<Boolean>, value: Boolean) {
        confirmDiscardChangesDialog.value = value
    }

    private fun readConfirmSaveBeforeStartAcquisitionDialog(
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>
    ): Boolean = confirmSaveBeforeStartAcquisitionDialog.value

    private fun writeConfirmSaveBeforeStartAcquisitionDialog(
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        value: Boolean
    ) {
        confirmSaveBeforeStartAcquisitionDialog.value = value
    }

    /**
     * Unlike the Boolean confirm dialogs above, these two dialogs store a Uuid or null instead of
     * a flag. Writing null clears the stored id.
     */
    private fun readIdToConfirmSaveBeforeExportPdfDialog(
        idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>
    ): Uuid? = idToConfirmSaveBeforeExportPdfDialog.value

    private fun writeIdToConfirmSaveBeforeExportPdfDialog(
        idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
        value: Uuid?
    ) {
        idToConfirmSaveBeforeExportPdfDialog.value = value
    }

    private fun readIdToConfirmSaveBeforeStartAnalysisDialog(
        idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>
    ): Uuid? = idToConfirmSaveBeforeStartAnalysisDialog.value

    /**
     * Writes go straight to the holder with no comparison against the current id, so a new id
     * replaces any id already stored.
     */
    private fun writeIdToConfirmSaveBeforeStartAnalysisDialog(
        idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
        value: Uuid?
    ) {
        idToConfirmSaveBeforeStartAnalysisDialog.value = value
    }

}
