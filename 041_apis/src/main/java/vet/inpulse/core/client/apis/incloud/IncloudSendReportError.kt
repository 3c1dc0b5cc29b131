/*
 * Defines a closed set of error cases, each a singleton object that kotlinx.serialization can
 * encode and decode by name.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed and serializable, each case is encoded with its SerialName as
 * the type discriminator, so changing a name stops data written under the old name from decoding.
 */
@Serializable
sealed interface IncloudSendReportError {

    @Serializable
    @SerialName("PdfNotFound")
    data object PdfNotFound : IncloudSendReportError

    @Serializable
    @SerialName("ReportRequestNotFound")
    data object ReportRequestNotFound : IncloudSendReportError

    @Serializable
    @SerialName("ReportIsCanceled")
    data object ReportIsCanceled : IncloudSendReportError

    @Serializable
    @SerialName("AlreadyReported")
    data object AlreadyReported : IncloudSendReportError

    @Serializable
    @SerialName("AlreadyLockedByAnotherCardiologist")
    data object AlreadyLockedByAnotherCardiologist : IncloudSendReportError
}
