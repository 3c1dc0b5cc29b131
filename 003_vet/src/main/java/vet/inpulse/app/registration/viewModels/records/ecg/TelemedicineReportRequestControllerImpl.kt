/*
 * Runs a step-by-step flow that requests a remote telemedicine report for one ECG record, and
 * publishes each step as a RequestReportState in a shared MutableStateFlow. On construction the
 * class captures the logged-in user id and the organization id. loadTelemedicineCenters fetches
 * the centers and marks those already requested locally, and selectTelemedicineCenter builds
 * ReportDetailsInfo from the stored record. sendExam synchronizes the database with record data
 * upload and then calls requestReport, which asks the API for the report and saves the returned
 * request locally. Each step checks the current state with require, and tryAgain re-enters the
 * step that matches the current error state.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.formatAsDate
import vet.inpulse.shared.utils.toUuid

/**
 * Dependencies come from Koin through KoinComponent, so IncloudApi, ClientDataRepository,
 * StringsRepository and AuthenticationManager must be resolvable; AuthenticationManager is fetched
 * eagerly in init, the others lazily on first use.
 */
class TelemedicineReportRequestControllerImpl(
    override val recordId: Uuid,
) : KoinComponent, TelemedicineReportRequestController {

    private val logger: LoggerInterface = registrationLogModule.getLogger(this::class)
    private val api: IncloudApi by inject()
    private val db: ClientDataRepository by inject()
    private val stringsRepository: StringsRepository by inject()
    /**
     * Every public method reads this value to check its precondition and replaces it with update;
     * it starts at Idle.
     */
    override val requestReportState: MutableStateFlow<RequestReportState> =
        MutableStateFlow(RequestReportState.Idle)

    /**
     * userId and orgId are captured once in init and reused for the center lookup, the sync and
     * the report request; they keep their construction-time values for the lifetime of the
     * instance.
     */
    private val userId: String
    private val orgId: Uuid

    init {
        get<AuthenticationManager>().run {
            // require throws IllegalArgumentException, so without a valid login or an organization
            // access the constructor itself fails; each cast below is reached only after its check
            // passes.
            require(currentAuthentication.value is Authentication.Valid) { "Authentication is not valid, user must be logged in to request a telemedicine report" }
            userId = (currentAuthentication.value as Authentication.Valid).id
            require(currentAccessOption.value is AccessOption.Organization) { "User must have an organization access to request a telemedicine report" }
            orgId = (currentAccessOption.value as AccessOption.Organization).id.toUuid()
        }
    }

    /**
     * Allowed only from Idle or a center-selection error, which is how tryAgain re-runs it;
     * Loading is set before the network call so the UI can show progress.
     */
    override suspend fun loadTelemedicineCenters() {

        require(requestReportState.value is RequestReportState.Idle || requestReportState.value is RequestReportState.SelectTelemedicineCenter.Error) { "Cannot load telemedicine centers in state ${requestReportState.value}" }

        requestReportState.update { RequestReportState.SelectTelemedicineCenter.Loading }

        val response = api.getTelemedicineCentersFromOrganization(orgId)
        // Success and error are handled in two separate let blocks; return@let only leaves the
        // success block, so the error block below is still evaluated.
        response.success?.let { telemedicineCenters_ ->
            if (telemedicineCenters_.isEmpty()) {
                requestReportState.update { RequestReportState.SelectTelemedicineCenter.Error.EmptyTelemedicineCenters }
                return@let
            }
            // first() takes a single snapshot of the remote reports stored for this record and
            // then stops collecting.
            val requestedTelemedicineCenterIds =
                db.observeEcgRemoteReportsFromExam(recordId).first().map { it.telemedicineCenterId }
            // All centers stay in the Loaded list with an alreadyRequested flag, and only
            // unrequested ones count as available. For example, 3 centers with 2 already requested
            // give a Loaded state with 3 items and 1 available center, which is then
            // auto-selected.
            val telemedicineCenters = telemedicineCenters_.map {
                TelemedicineCenterItem(
                    center = it,
                    alreadyRequested = requestedTelemedicineCenterIds.contains(it.id)
                )
            }
            logger.d { "Telemedicine centers: $telemedicineCenters" }
            val telemedicineCentersToDisplay = telemedicineCenters.filter { it.alreadyRequested.not() }
            // NoTelemedicineCenterAvailable means every center was already requested, unlike
            // EmptyTelemedicineCenters, which means the API returned none.
            if (telemedicineCentersToDisplay.isEmpty()) {
                requestReportState.update { RequestReportState.SelectTelemedicineCenter.Error.NoTelemedicineCenterAvailable }
                return@let
            }
            requestReportState.update {
                RequestReportState.SelectTelemedicineCenter.Loaded(
                    telemedicineCenters
                )
            }
            // With exactly one choice the selection step is skipped; Loaded must be set first
            // because selectTelemedicineCenter requires it.
            if (telemedicineCentersToDisplay.size == 1) {
                selectTelemedicineCenter(telemedicineCentersToDisplay.first().center.id)
            }
        }
        response.error?.let { error ->
            requestReportState.update { RequestReportState.SelectTelemedicineCenter.Error.Api(error = error) }
        }
    }

    /**
     * Requires the Loaded state; the id must be one of that state's centers, because first throws
     * NoSuchElementException when none matches.
     */
    override suspend fun selectTelemedicineCenter(telemedicineCenterId: Uuid) {
        val selectTelemedicineCenterState = requestReportState.value
        require(selectTelemedicineCenterState is RequestReportState.SelectTelemedicineCenter.Loaded) { "Cannot select telemedicine center in state ${requestReportState.value}" }

        // getOrThrow rethrows a repository failure and requireNotNull rejects a missing record;
        // either one aborts the selection with the state left at Loaded.
        val ecgRecord = requireNotNull(db.loadFullEcgRecord(recordId).getOrThrow())
        val record = ecgRecord.record
        val patient = requireNotNull(ecgRecord.patient) { "Ecg record must have a patient to request a telemedicine report" }

        // Collects the display fields for the checkout screen; owner, clinic, birth date,
        // requestor and responsible stay null when the record lacks them.
        val requestDetails = ReportDetailsInfo(
            telemedicineName = selectTelemedicineCenterState.telemedicineCenters.map { it.center }
                .first { it.id == telemedicineCenterId }.name,
            examDateEnd = stringsRepository.getDateAtTime(record.recordEnd),
            patientName = patient.patient.name,
            ownerName = patient.owner?.name,
            patientSpecies = patient.getPatientSpeciesOrNull(stringsRepository),
            patientBreed = patient.getPatientBreedOrNull(stringsRepository),
            establishmentName = ecgRecord.clinic?.name,
            patientBirthdate = patient.patient.birthDate?.formatAsDate(),
            patientWeight = patient.patient.weight,
            comments = record.comments,
            drugsInCourse = record.drugs,
            requestorName = ecgRecord.requestor?.name,
            responsibleName = ecgRecord.responsible?.name,
        )
        requestReportState.update {
            RequestReportState.WaitingCheckout(
                telemedicineCenters = selectTelemedicineCenterState.telemedicineCenters,
                selectedTelemedicineCenterId = telemedicineCenterId,
                requestDetails = requestDetails
            )
        }
    }

    /**
     * Entered from WaitingCheckout or, through tryAgain, from a SendExam error; both carry the
     * selected center and details, which must be non-null here.
     */
    override suspend fun sendExam() {
        val waitingCheckoutState = requestReportState.value
        require(waitingCheckoutState is RequestReportState.WaitingCheckout || waitingCheckoutState is RequestReportState.SendExam.Error) { "Cannot send exam in state ${requestReportState.value}" }
        val selectedTelemedicineCenterId = requireNotNull(waitingCheckoutState.selectedTelemedicineCenterId)
        val requestDetails = requireNotNull(waitingCheckoutState.requestDetails)
        requestReportState.update {
            RequestReportState.SendExam.Sending(
                telemedicineCenters = waitingCheckoutState.telemedicineCenters,
                selectedTelemedicineCenterId = selectedTelemedicineCenterId,
                requestDetails = requestDetails
            )
        }
        // A SyncManager is fetched from Koin with orgId as its parameter on each call.
        val syncManager: SyncManager = get { parametersOf(orgId) }
        try {
            val syncFlow = syncManager.synchronizeDatabase(
                orgId = orgId,
                userId = userId,
                uploadRecordData = true,
            )
            // Wait for the first terminal sync state
            val syncProgress = syncFlow.first {
                it is SyncProgress.Completed || it is SyncProgress.Failed || it is SyncProgress.Interrupted
            }
            // Failed and Interrupted both end in a Synchronization error that carries the terminal
            // progress, so the UI can show what went wrong.
            if (syncProgress !is SyncProgress.Completed) {
                requestReportState.update {
                    RequestReportState.SendExam.Error.Synchronization(
                        telemedicineCenters = waitingCheckoutState.telemedicineCenters,
                        selectedTelemedicineCenterId = selectedTelemedicineCenterId,
                        requestDetails = requestDetails,
                        result = syncProgress,
                    )
                }
                return
            }
            // A completed sync can still hide a failure for this record. The record is rejected if
            // any ECG_RECORD step failed, or if any completed ECG_RECORD step lists an error whose
            // id equals this recordId as a string.
            val ecgRecordSteps = syncProgress.steps.filter { it.type == SyncStepType.ECG_RECORD }
            val ecgRecordStepFailed = ecgRecordSteps.any { it is SyncStep.Failed }
            val recordHasErrors = ecgRecordSteps.filterIsInstance<SyncStep.Completed>().any { step ->
                step.errors.any { it.id == recordId.toString() }
            }
            if (ecgRecordStepFailed || recordHasErrors) {
                logger.e { "Error during upload, ecg record ($recordId) step failed. EcgRecordSteps: $ecgRecordSteps" }
                requestReportState.update {
                    RequestReportState.SendExam.Error.Synchronization(
                        telemedicineCenters = waitingCheckoutState.telemedicineCenters,
                        selectedTelemedicineCenterId = selectedTelemedicineCenterId,
                        requestDetails = requestDetails,
                        result = syncProgress,
                    )
                }
                return
            }
            // Reached only when this record uploaded cleanly; the state is still Sending, which
            // requestReport requires.
            requestReport()
        } catch (e: Exception) {
            // Any exception from the sync or from requestReport lands here, including its require
            // checks and the local save.
            requestReportState.update {
                RequestReportState.SendExam.Error.Unexpected(
                    telemedicineCenters = waitingCheckoutState.telemedicineCenters,
                    selectedTelemedicineCenterId = selectedTelemedicineCenterId,
                    requestDetails = requestDetails,
                    exception = e,
                )
            }
        }
    }

    /**
     * Accepts Sending, set by sendExam, or a RequestReport error, used by tryAgain; the report is
     * always requested with isUrgent set to false.
     */
    private suspend fun requestReport() {
        val sendingRequestState = requestReportState.value
        require(sendingRequestState is RequestReportState.SendExam.Sending || sendingRequestState is RequestReportState.RequestReport.Error) { "Cannot send request in state ${requestReportState.value}" }
        val selectedTelemedicineCenterId =
            requireNotNull(sendingRequestState.selectedTelemedicineCenterId)
        val requestDetails = requireNotNull(sendingRequestState.requestDetails)
        requestReportState.update {
            RequestReportState.RequestReport.Requesting(
                telemedicineCenters = sendingRequestState.telemedicineCenters,
                selectedTelemedicineCenterId = selectedTelemedicineCenterId,
                requestDetails = requestDetails,
            )
        }
        val response = api.requestReport(
            orgId = orgId,
            recordId = recordId,
            telemedicineCenterId = selectedTelemedicineCenterId,
            isUrgent = false,
        )
        response.success?.let { requestReportResponse ->
            db.saveEcgRemoteReport(requestReportResponse.request).getOrThrow()
            requestReportState.update {
                RequestReportState.RequestReport.Requested(
                    telemedicineCenters = sendingRequestState.telemedicineCenters,
                    selectedTelemedicineCenterId = selectedTelemedicineCenterId,
                    requestDetails = requestDetails,
                )
            }
        }
        response.error?.let { error ->
            requestReportState.update {
                RequestReportState.RequestReport.Error(
                    telemedicineCenters = sendingRequestState.telemedicineCenters,
                    selectedTelemedicineCenterId = selectedTelemedicineCenterId,
                    requestDetails = requestDetails,
                    error = error,
                )
            }
        }
    }

    /**
     * Only the three error families can be retried; any other state throws IllegalStateException.
     */
    override suspend fun tryAgain() {
        with(requestReportState.value) {
            when (this) {
                is RequestReportState.SelectTelemedicineCenter.Error -> loadTelemedicineCenters()
                is RequestReportState.SendExam.Error -> sendExam()
                is RequestReportState.RequestReport.Error -> try {
                    // Exceptions from a retried requestReport are caught here and reported as a
                    // SendExam Unexpected error, so a further tryAgain goes through sendExam and
                    // syncs again before requesting.
                    requestReport()
                } catch (e: Exception) {
                    // These values are copied out of the failed state so that the new Unexpected
                    // state keeps the same centers, selection and details.
                    val centers = telemedicineCenters
                    val centerId = requireNotNull(selectedTelemedicineCenterId)
                    val details = requireNotNull(requestDetails)
                    requestReportState.update {
                        RequestReportState.SendExam.Error.Unexpected(
                            telemedicineCenters = centers,
                            selectedTelemedicineCenterId = centerId,
                            requestDetails = details,
                            exception = e,
                        )
                    }
                }
                else -> throw IllegalStateException("Cannot try again in state $this")
            }
        }
    }
}
