/*
 * Defines the failures a report-request cancel call can return as a closed set of serializable
 * singleton objects, each encoded under a fixed serial name, so callers can match them
 * exhaustively.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IncloudCancelReportRequestError {
    /**
     * The serial name is the discriminator value that selects this object when decoding, so it
     * must stay in step with the value the other side sends.
     */
    @Serializable
    @SerialName("CancelReasonNotSpecified")
    data object CancelReasonNotSpecified : IncloudCancelReportRequestError

    @Serializable
    @SerialName("CancelCommentNotSpecified")
    data object CancelCommentNotSpecified : IncloudCancelReportRequestError

    @Serializable
    @SerialName("AlreadyLockedByAnotherCardiologist")
    data object AlreadyLockedByAnotherCardiologist : IncloudCancelReportRequestError

    @Serializable
    @SerialName("AlreadyCanceled")
    data object AlreadyCanceled : IncloudCancelReportRequestError
}
