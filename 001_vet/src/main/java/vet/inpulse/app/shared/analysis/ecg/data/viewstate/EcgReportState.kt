/*
 * Holds the view state for a rendered ECG report: each page, as a PDF or as a numbered image,
 * carries a status and a data hash string. A status is generating, generated with the output
 * bytes, or one of three error kinds that each carry a message.
 */
package vet.inpulse.app.shared.analysis.ecg.data.viewstate

import java.util.Arrays
import kotlin.uuid.Uuid

object EcgReportState {

    data class PageAsPdf(
        val page: EcgReportViewPage,
        val status: Status,
        val dataHash: String,
    )

    data class PageAsImage(
        val id: Uuid,
        val page: EcgReportViewPage,
        val status: Status,
        val dataHash: String,
        val pageNumber: Int,
    )

    sealed interface Status {
        data object Generating : Status
        data class Generated(
            val data: ByteArray,
        ) : Status {
            // Compare the array contents rather than the array reference
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false
                other as Generated
                return Arrays.equals(data, other.data)
            }

            /**
             * Hashes the array contents, so two Generated values that are equal by content also
             * hash equally.
             */
            override fun hashCode(): Int = Arrays.hashCode(data)
        }

        sealed class Error(open val message: String) : Status {
            /**
             * This case fixes its message, while the other two errors take their message from the
             * caller.
             */
            data object NoLeadData : Error("Lead data is empty")
            data class NetworkError(override val message: String) : Error(message)
            data class Generic(override val message: String) : Error(message)
        }
    }

}
