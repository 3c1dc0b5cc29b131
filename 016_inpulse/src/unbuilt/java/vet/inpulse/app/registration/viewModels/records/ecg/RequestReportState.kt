/*
 * Extension properties that sort request-report states into in-progress and failed groups across
 * three steps.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

/**
 * Any other state, including every error, reads as not busy.
 */
val RequestReportState.isBusy: Boolean
    get() = this is RequestReportState.SelectTelemedicineCenter.Loading ||
            this is RequestReportState.SendExam.Sending ||
            this is RequestReportState.RequestReport.Requesting

val RequestReportState.hasError: Boolean
    get() = this is RequestReportState.SelectTelemedicineCenter.Error ||
            this is RequestReportState.SendExam.Error ||
            this is RequestReportState.RequestReport.Error
