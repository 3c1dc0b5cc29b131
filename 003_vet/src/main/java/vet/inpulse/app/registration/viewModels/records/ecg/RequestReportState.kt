/*
 * Models the request of a remote report as a closed state hierarchy covering center selection,
 * checkout, sending the exam and requesting the report, each with its own in-progress and error
 * cases. Every state exposes the same three properties, so a screen can read the center list,
 * selection and details without matching on the concrete type. Idle and the center-selection
 * states fix selection and details to null, while every later state requires them. The two
 * extension properties sort any state into busy, failed or neither.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.cloudSync.SyncProgress

sealed interface RequestReportState {
    val telemedicineCenters: List<TelemedicineCenterItem>
    val selectedTelemedicineCenterId: Uuid?
    val requestDetails: ReportDetailsInfo?

    data object Idle : RequestReportState {
        override val telemedicineCenters: List<TelemedicineCenterItem> = emptyList()
        override val selectedTelemedicineCenterId: Uuid? = null
        override val requestDetails: ReportDetailsInfo? = null
    }

    sealed interface SelectTelemedicineCenter : RequestReportState {
        data object Loading : SelectTelemedicineCenter {
            override val telemedicineCenters: List<TelemedicineCenterItem> = emptyList()
            override val selectedTelemedicineCenterId: Uuid? = null
            override val requestDetails: ReportDetailsInfo? = null
        }

        data class Loaded(
            override val telemedicineCenters: List<TelemedicineCenterItem>,
        ) : SelectTelemedicineCenter {
            override val selectedTelemedicineCenterId: Uuid? = null
            override val requestDetails: ReportDetailsInfo? = null
        }

        /**
         * Center-selection failures report an empty list, so any centers loaded earlier are not
         * kept.
         */
        sealed class Error : SelectTelemedicineCenter {
            override val telemedicineCenters: List<TelemedicineCenterItem> = emptyList()
            override val selectedTelemedicineCenterId: Uuid? = null
            override val requestDetails: ReportDetailsInfo? = null

            data object EmptyTelemedicineCenters : Error()
            data object NoTelemedicineCenterAvailable : Error()
            data class Api(val error: ApiError<Unit>) : Error()
        }
    }

    /**
     * Overriding the nullable properties with non-null types is allowed for read-only vals, so
     * code holding this state or any later one uses the selection and details without null checks.
     */
    data class WaitingCheckout(
        override val telemedicineCenters: List<TelemedicineCenterItem>,
        override val selectedTelemedicineCenterId: Uuid,
        override val requestDetails: ReportDetailsInfo,
    ) : RequestReportState

    sealed interface SendExam : RequestReportState {
        data class Sending(
            override val telemedicineCenters: List<TelemedicineCenterItem>,
            override val selectedTelemedicineCenterId: Uuid,
            override val requestDetails: ReportDetailsInfo,
        ) : SendExam

        /**
         * Unlike the center-selection errors, these keep the centers, selection and details, so
         * that context outlives the failure.
         */
        sealed class Error : SendExam {
            /**
             * Holds the SyncProgress that ended the send, next to the context it failed in.
             */
            data class Synchronization(
                override val telemedicineCenters: List<TelemedicineCenterItem>,
                override val selectedTelemedicineCenterId: Uuid,
                override val requestDetails: ReportDetailsInfo,
                val result: SyncProgress,
            ) : Error()

            data class Unexpected(
                override val telemedicineCenters: List<TelemedicineCenterItem>,
                override val selectedTelemedicineCenterId: Uuid,
                override val requestDetails: ReportDetailsInfo,
                val exception: Exception,
            ) : Error()
        }
    }

    sealed interface RequestReport : RequestReportState {
        data class Requesting(
            override val telemedicineCenters: List<TelemedicineCenterItem>,
            override val selectedTelemedicineCenterId: Uuid,
            override val requestDetails: ReportDetailsInfo,
        ) : RequestReport

        data class Requested(
            override val telemedicineCenters: List<TelemedicineCenterItem>,
            override val selectedTelemedicineCenterId: Uuid,
            override val requestDetails: ReportDetailsInfo,
        ) : RequestReport

        data class Error(
            override val telemedicineCenters: List<TelemedicineCenterItem>,
            override val selectedTelemedicineCenterId: Uuid,
            override val requestDetails: ReportDetailsInfo,
            val error: ApiError<IncloudRequestRemoteReportResponse.Error>,
        ) : RequestReport
    }
}

/**
 * True only for Loading, Sending and Requesting. Idle, Loaded, WaitingCheckout and Requested are
 * all false, so they count as settled.
 */
val RequestReportState.isBusy: Boolean
    get() = this is RequestReportState.SelectTelemedicineCenter.Loading ||
            this is RequestReportState.SendExam.Sending ||
            this is RequestReportState.RequestReport.Requesting

/**
 * Tests against the sealed Error parents, so any subtype counts: Error.Api and Synchronization
 * both give true. No state is both busy and failed, and Idle, Loaded, WaitingCheckout and
 * Requested give false for both properties.
 */
val RequestReportState.hasError: Boolean
    get() = this is RequestReportState.SelectTelemedicineCenter.Error ||
            this is RequestReportState.SendExam.Error ||
            this is RequestReportState.RequestReport.Error
