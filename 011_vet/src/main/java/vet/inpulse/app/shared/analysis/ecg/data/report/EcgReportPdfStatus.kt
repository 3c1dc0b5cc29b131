/*
 * Models the states of PDF generation: in progress, finished with the PDF bytes, or one of several
 * error kinds.
 */
package vet.inpulse.app.shared.analysis.ecg.data.report

sealed interface EcgReportPdfStatus {

    data object Generating : EcgReportPdfStatus

    data class Generated(val data: ByteArray) : EcgReportPdfStatus {
        // Compare the PDF bytes by content, not by array reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Generated
            return data.contentEquals(other.data)
        }

        /**
         * Hashes by content so that two Generated values with equal bytes also have equal hashes,
         * as equals requires.
         */
        override fun hashCode(): Int = data.contentHashCode()
    }

    sealed interface Error : EcgReportPdfStatus {
        data object NetworkError : Error

        data object CreateModelFailed : Error

        data class Generic(val message: String) : Error
    }
}
